/*
 * Checks three parts of the Breakpoints view without opening it: the order from
 * BreakpointsViewSorter, the text from BreakpointsViewLabelProvider, and which selections enable
 * the edit, show and remove actions. StoredBreakpoint values are made directly on a fresh model,
 * which stays unbuilt until a test builds it.
 */
package com.miremex.debug.breakpoints;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.action.EditBreakpointAction;
import com.miremex.debug.action.RemoveBreakpointAction;
import com.miremex.debug.action.ShowBreakpointAction;
import com.miremex.debug.view.BreakpointsViewLabelProvider;
import com.miremex.debug.view.BreakpointsViewSorter;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.ui.DebugMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * The Breakpoints view's order, labels and the selections its actions accept.
 */
public class BreakpointsViewRulesTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own model.
	 */
	private final OMModel model = createModel();

	/**
	 * A property breakpoint on the given property of element; it has the condition "x > 1" only
	 * when conditional is true.
	 */
	private static StoredBreakpoint breakpoint(OMAbstractModelElement element, String property, int line, boolean enabled,
			boolean conditional, int hitCount, StoredBreakpoint.SuspendPolicy policy) {
		return new StoredBreakpoint(BreakpointType.PROPERTY_BREAKPOINT, element, "x", -1, -1, line, enabled, false, conditional, true,
				conditional ? "x > 1" : null, hitCount, policy, Map.of("PropertyName", property));
	}

	/**
	 * Enabled, unconditional, hit count 0 and thread suspend, so no optional label part for these
	 * settings applies.
	 */
	private static StoredBreakpoint plain(OMAbstractModelElement element, String property, int line) {
		return breakpoint(element, property, line, true, false, 0, StoredBreakpoint.SuspendPolicy.THREAD);
	}

	@Test
	public void sortedByClassThenPropertyThenLine_otherElementsFirst() {
		StoredBreakpoint helper = plain(helper(model), "compute", 9);
		StoredBreakpoint runThree = plain(main(model), "run", 3);
		StoredBreakpoint runOne = plain(main(model), "run", 1);
		StoredBreakpoint alpha = plain(main(model), "alpha", 7);
		List<Object> sorted = new ArrayList<>(List.of(runThree, alpha, "other", runOne, helper));
		BreakpointsViewSorter sorter = new BreakpointsViewSorter();
		sorted.sort((a, b) -> sorter.compare(null, a, b));
		assertEquals(List.of("other", helper, alpha, runOne, runThree), sorted);
	}

	@Test
	public void labelShowsTheOptionalPartsThatApply() {
		BreakpointsViewLabelProvider labels = new BreakpointsViewLabelProvider();
		// Property run shows as Run, and the line printed is the one passed in.
		String start = "Main : Active Object Class - Run [" + DebugMessages.line + " 2]";
		// The model is not built, so even a plain breakpoint is marked as not generated.
		assertEquals(start + " [" + DebugMessages.notGenerated + "]", ui(() -> labels.getText(plain(main(model), "run", 2))));
		// Optional parts follow a fixed order: hit count, VM policy, conditional, disabled, then
		// not generated.
		assertEquals(start + " [" + DebugMessages.hitCount + " 3] [" + DebugMessages.vmSuspendPolicy + "] [" + DebugMessages.conditional
				+ "] (" + DebugMessages.disabled + ") [" + DebugMessages.notGenerated + "]",
				ui(() -> labels.getText(breakpoint(main(model), "run", 2, false, true, 3, StoredBreakpoint.SuspendPolicy.VM))));
	}

	@Test
	public void actionsRefuseSelectionsTheyDoNotSupport() throws Exception {
		ISelectionProvider source = fake(ISelectionProvider.class, Map.of());
		StoredBreakpoint breakpoint = plain(main(model), "run", 1);
		SelectionChangedEvent one = new SelectionChangedEvent(source, new StructuredSelection(breakpoint));
		EditBreakpointAction edit = new EditBreakpointAction();
		ShowBreakpointAction show = new ShowBreakpointAction();
		edit.selectionChanged(one);
		show.selectionChanged(one);
		// Before the build, neither edit nor show accepts the breakpoint.
		assertFalse(edit.isEnabled() || show.isEnabled());

		build(model);
		edit.selectionChanged(one);
		show.selectionChanged(one);
		assertTrue(edit.isEnabled() && show.isEnabled());
		edit.selectionChanged(new SelectionChangedEvent(source, new StructuredSelection(List.of(breakpoint, plain(main(model), "run", 2)))));
		// Edit accepts exactly one breakpoint; selecting two turns it off.
		assertFalse(edit.isEnabled());
		RemoveBreakpointAction remove = new RemoveBreakpointAction();
		remove.selectionChanged(new SelectionChangedEvent(source, new StructuredSelection(List.of(breakpoint, "text"))));
		// Remove turns off when the selection holds anything that is not a breakpoint.
		assertFalse(remove.isEnabled());
	}
}
