/*
 * Sets breakpoints the way the model editors do: by element, property name and a zero-based line
 * within the property's code. It then checks where the resulting ModelLineBreakpoints land in the
 * element's generated Java file. breakpointLines reads them from the platform breakpoint manager
 * as "line: source text", so the assertions compare against generated code instead of bare
 * numbers. The tests cover setting, labelling and clearing breakpoints, and how breakpoints follow
 * an edit of their property and a rebuild that shifts the generated lines. tearDown runs the
 * shared cleanUp after each test.
 */
package com.miremex.debug.breakpoints;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.miremex.codegen.markup.SourceMarker;
import com.miremex.debug.DebugManager;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TreePath;
import org.junit.After;
import org.junit.Test;

/**
 * Breakpoints set on lines of a property's code, as the host's model editors set them.
 */
@SuppressWarnings("restriction")
public class ModelBreakpointsTest {

	/**
	 * The DebugManager singleton shared by both tests; its toggler and adapters are what the
	 * editors call.
	 */
	private final DebugManager debug = DebugManager.getInstance();

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	private void toggle(OMAbstractModelElement element, String property, int line) {
		ui(() -> debug.getBreakpointToggler().toggleBreakpoint(element, property, line));
	}

	/**
	 * The breakpoints of the element's generated file as "line: text of that line", by line.
	 */
	static List<String> breakpointLines(OMAbstractModelElement element) throws Exception {
		// The master document holds the generated text that marker line numbers refer to.
		IDocument document = element.getJavaResource(1).getMasterDocument();
		List<String> lines = new ArrayList<>();
		for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			// Only model breakpoints whose marker is on this element's compilation unit count;
			// breakpoints of other elements are skipped.
			if (breakpoint instanceof ModelLineBreakpoint model && model.getMarker().getResource().equals(element.getJavaResource(1).getCompilationUnit().getResource())) {
				int line = model.getLineNumber();
				// Breakpoint lines are one-based and document lines zero-based, hence line - 1;
				// trim drops the generated indentation.
				lines.add(line + ": " + document.get(document.getLineOffset(line - 1), document.getLineLength(line - 1)).trim());
			}
		}
		// Natural string order, so "10: ..." sorts before "9: ...", as
		// editsAndRebuildsMoveTheBreakpoints expects.
		lines.sort(null);
		return lines;
	}

	@Test
	public void toggleSetsAndClearsBreakpointsOnTheGeneratedLines() throws Exception {
		OMModel model = createModel();
		toggle(main(model), "run", 1);
		toggle(main(model), "run", 2);
		toggle(helper(model), "compute", 0);
		assertEquals(List.of("6: int y = x * 2;", "7: System.out.println(y);"), breakpointLines(main(model)));
		assertEquals(List.of("5: int total = 0;"), breakpointLines(helper(model)));
		// Asked with a SourceMarker for main's run, the adapter lists that property's breakpoint
		// lines as {2, 3}, one above the zero-based lines toggled.
		assertEquals(Set.of(2, 3), new HashSet<>((List<?>) debug.getAdapter(new SourceMarker(main(model), "run", null))));

		// Every breakpoint is cast to ModelLineBreakpoint, so this relies on the manager holding
		// only model breakpoints.
		ModelLineBreakpoint breakpoint = (ModelLineBreakpoint) Arrays.stream(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints())
				.filter(b -> ((ModelLineBreakpoint) b).getBreakpointInfo().getElement() == helper(model)).findFirst().get();
		Object labels = breakpoint.getAdapter(IElementLabelProvider.class);
		// The label method is not public, so it is looked up on the adapter's own class and opened
		// with setAccessible.
		Method getLabel = labels.getClass().getDeclaredMethod("getLabel", TreePath.class, IPresentationContext.class, String.class, int.class);
		getLabel.setAccessible(true);
		assertEquals(model.getName() + " - Helper [compute: 5]", getLabel.invoke(labels, null, null, null, 0));

		// Toggling an existing line again removes that breakpoint and leaves the other one in
		// place.
		toggle(main(model), "run", 1);
		assertEquals(List.of("7: System.out.println(y);"), breakpointLines(main(model)));
	}

	@Test
	public void editsAndRebuildsMoveTheBreakpoints() throws Exception {
		OMModel model = new OMModel("Moving", "moving");
		OMActiveObjectClass main = new OMActiveObjectClass(model, "Main");
		main.setProperty("setup", "int base = 1;\n");
		main.setProperty("run", "int x = 5;\nint y = x * 2;\nSystem.out.println(y);\n");
		MireMexWorkspace.getGlobalContext().addModel(model);
		toggle(main, "run", 1);
		toggle(main, "run", 2);
		assertEquals(List.of("10: System.out.println(y);", "9: int y = x * 2;"), breakpointLines(main));
		for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			breakpoint.setEnabled(((ModelLineBreakpoint) breakpoint).getLineNumber() == 10);
		}

		// An edit inserts a line above both; the host hands the new lines, and each breakpoint
		// keeps its state, paired in line order.
		main.setProperty("run", "int inserted = 0;\nint x = 5;\nint y = x * 2;\nSystem.out.println(y);\n");
		// The list of element id, property, new line set and element reports the edited property's
		// breakpoint lines. These are paired with the existing breakpoints in line order, so the
		// enabled breakpoint, the later one, stays the later.
		debug.getAdapter(List.of(main.getId(), "run", new TreeSet<>(List.of(2, 3)), main));
		build(model);
		// After the build both sit one line lower, at 10 and 11, and only 11 is enabled.
		assertEquals(List.of("10: int y = x * 2;", "11: System.out.println(y);"), breakpointLines(main));
		for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			assertEquals(((ModelLineBreakpoint) breakpoint).getLineNumber() == 11, breakpoint.isEnabled());
		}

		// A rebuild after a change above the property moves them to its new lines.
		main.setProperty("setup", "int base = 1;\nbase++;\nbase++;\n");
		// Setup grows by two lines, so after the rebuild both breakpoints shift by two, from 10
		// and 11 to 12 and 13.
		build(model);
		assertEquals(List.of("12: int y = x * 2;", "13: System.out.println(y);"), breakpointLines(main));
		// Moving keeps exactly two stored breakpoints and creates no duplicates.
		assertEquals(2, debug.getBreakpointManager().getBreakpoints().length);
	}
}
