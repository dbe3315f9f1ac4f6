/*
 * Opens BreakpointsView and adds model breakpoints one at a time, waiting after each for the rows.
 * It then selects rows and runs the toolbar's show, show-in-properties and remove actions, looked
 * up by their contribution ids. rows reads the texts of the tree's top-level items.
 */
package com.miremex.debug.view;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.DebugManager;
import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.indication.IndicatorManager;
import com.miremex.ui.DebugMessages;
import com.miremex.views.fulljava.JavaEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The Breakpoints view lists the model breakpoints and shows, edits and removes them.
 */
public class BreakpointsViewTest {

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static List<String> rows(TreeViewer viewer) {
		return ui(() -> {
			List<String> rows = new ArrayList<>();
			for (TreeItem item : viewer.getTree().getItems()) {
				rows.add(item.getText());
			}
			return rows;
		});
	}

	private static IAction action(BreakpointsView view, String id) {
		return ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().find(id)).getAction();
	}

	@Test
	public void listsBreakpointsInOrderAndShowsAndRemovesThem() throws Exception {
		OMModel model = createModel();
		BreakpointsView view = (BreakpointsView) ui(() -> page().showView(BreakpointsView.ID));
		TreeViewer viewer = (TreeViewer) field(view, "viewer");
		String line = " [" + DebugMessages.line + " ";
		List<String> expected = List.of("Helper : Java Class - Compute" + line + "1]", "Main : Active Object Class - Run" + line + "2]",
				"Main : Active Object Class - Run" + line + "3]");
		// one at a time, so that each add's refresh has run before the next add
		ui(() -> DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(main(model), "run", 2));
		waitFor("the first row", () -> rows(viewer).equals(expected.subList(2, 3)));
		ui(() -> DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(helper(model), "compute", 0));
		waitFor("the second row", () -> rows(viewer).equals(List.of(expected.get(0), expected.get(2))));
		ui(() -> DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(main(model), "run", 1));
		waitFor("the rows " + expected, () -> rows(viewer).equals(expected));
		StoredBreakpoint lastAdded = (StoredBreakpoint) ui(() -> view.getCurrentSelection());
		assertEquals(2, lastAdded.getLine());

		// each show action runs on its row in the same call, as a click on the row and then the button
		ui(() -> {
			viewer.setSelection(new StructuredSelection(viewer.getTree().getItem(1).getData()));
			action(view, "com.miremex.debug.action.ShowBreakpointAction").run();
		});
		JavaEditor editor = (JavaEditor) ui(() -> page().getActiveEditor());
		ITextSelection shown = (ITextSelection) ui(() -> editor.getSelectionProvider().getSelection());
		assertEquals(5, shown.getStartLine());
		assertEquals("int y = x * 2;", shown.getText().trim());

		ui(() -> {
			viewer.setSelection(new StructuredSelection(viewer.getTree().getItem(1).getData()));
			action(view, "com.miremex.debug.action.ShowBreakpointInProperties").run();
		});
		// Showing in properties puts the active indicator at the start of run's second line,
		// offset 11, the length of "int x = 5;\n", and opens the Property Sheet.
		assertEquals("int x = 5;\n".length(), IndicatorManager.getActiveIndicator().getOffset());
		assertTrue(ui(() -> page().findView("org.eclipse.ui.views.PropertySheet") != null));

		Object[] both = ui(() -> new Object[] { viewer.getTree().getItem(0).getData(), viewer.getTree().getItem(1).getData() });
		ui(() -> viewer.setSelection(new StructuredSelection(both)));
		ui(() -> action(view, "com.miremex.debug.action.RemoveBreakpointAction").run());
		waitFor("one row left", () -> rows(viewer).equals(List.of(expected.get(2))));
		assertEquals(1, DebugPlugin.getDefault().getBreakpointManager().getBreakpoints().length);
		// The one platform breakpoint left is the one behind the remaining row.
		assertSame(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()[0],
				((StoredBreakpoint) ui(() -> viewer.getTree().getItem(0).getData())).getBreakpoint());
	}
}
