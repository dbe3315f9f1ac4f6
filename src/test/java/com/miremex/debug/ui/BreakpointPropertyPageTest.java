/*
 * Opens StoredBreakPointPropertyPage on a stored breakpoint in a new shell. It then drives the
 * page's widgets, reached by field name, the way a user would. The first test checks validation
 * messages, and checks that performOk writes each setting to the underlying JDT line breakpoint
 * and later to the stored copy. The second test checks the page's stack of error messages without
 * any widgets.
 */
package com.miremex.debug.ui;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.DebugManager;
import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.ui.DebugMessages;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * The breakpoint's property page checks what is typed and applies it to the real
 * breakpoint.
 */
@SuppressWarnings("restriction")
public class BreakpointPropertyPageTest {

	/**
	 * Kept so tearDown can dispose it; it stays null when a test never opens a page.
	 */
	private Shell shell;

	@After
	public void tearDown() throws Exception {
		if (shell != null) {
			// The shell owns the page's controls, so disposing it also disposes them.
			ui(() -> shell.dispose());
		}
		cleanUp();
	}

	private StoredBreakPointPropertyPage open(StoredBreakpoint breakpoint) {
		return ui(() -> {
			shell = new Shell();
			StoredBreakPointPropertyPage page = new StoredBreakPointPropertyPage();
			page.setElement(breakpoint);
			// The page is given its breakpoint before its controls are created in the new shell.
			page.createControl(shell);
			return page;
		});
	}

	/**
	 * In SWT, setSelection alone sends no selection event, so the listeners are notified by hand
	 * to make the page react as it would to a click.
	 */
	private static void check(Object button, boolean selected) {
		((Button) button).setSelection(selected);
		((Button) button).notifyListeners(SWT.Selection, null);
	}

	@Test
	public void okAppliesTheCheckedInputToTheRealBreakpoint() throws Exception {
		OMModel model = createModel();
		ui(() -> DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(main(model), "run", 1));
		// Only the breakpoint just toggled exists, so it is the first in the stored list.
		StoredBreakpoint breakpoint = DebugManager.getInstance().getBreakpointManager().getBreakpoints()[0];
		StoredBreakPointPropertyPage page = open(breakpoint);
		ui(() -> {
			check(field(page, "hitCountButton"), true);
			((Text) field(page, "hitCountText")).setText("abc");
			// A non-numeric hit count sets the invalid-hit-count message and makes the page
			// invalid.
			assertEquals(DebugMessages.invalidHitCountMessage, page.getErrorMessage());
			assertFalse(page.isValid());
			((Text) field(page, "hitCountText")).setText("3");
			// A numeric hit count removes that message again.
			assertTrue(page.isValid());

			check(field(page, "conditionButton"), true);
			// Turning the condition on with empty text sets the empty-condition message until the
			// editor's document gets text.
			assertEquals(DebugMessages.emptyConditionMessage, page.getErrorMessage());
			((ISourceViewer) field(field(page, "conditionEditor"), "sourceViewer")).getDocument().set("y > 10");
			assertTrue(page.isValid());
			check(field(page, "suspendOnFalseButton"), true);
			((Button) field(page, "suspendOnTrueButton")).setSelection(false);
			((Combo) field(page, "suspendPolicyCombo")).select(1);
			check(field(page, "enabledButton"), false);
			// Index 1 of the suspend policy combo comes out as SUSPEND_VM on the real breakpoint.
			return page.performOk();
		});
		JavaLineBreakpoint real = (JavaLineBreakpoint) DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()[0];
		assertEquals(3, real.getHitCount());
		assertEquals("y > 10", real.getCondition());
		assertTrue(real.isConditionEnabled());
		assertFalse(real.isConditionSuspendOnTrue());
		assertEquals(IJavaBreakpoint.SUSPEND_VM, real.getSuspendPolicy());
		assertFalse(real.isEnabled());
		// The stored copy is renewed after the real breakpoint changes, so the test waits until it
		// reports hit count 3.
		waitFor("the view's snapshot renewed", () -> DebugManager.getInstance().getBreakpointManager().getBreakpoints()[0].getHitCount() == 3);
	}

	@Test
	public void errorMessagesStackAndTheLastRemainingShows() {
		StoredBreakPointPropertyPage page = new StoredBreakPointPropertyPage();
		page.addErrorMessage("first");
		page.addErrorMessage("second");
		// Adding "first" again makes it the latest message, so it is the one shown.
		page.addErrorMessage("first");
		assertEquals("first", page.getErrorMessage());
		page.removeErrorMessage("first");
		// Removing "first" removes both of its entries, and "second" shows and keeps the page
		// invalid.
		assertEquals("second", page.getErrorMessage());
		assertFalse(page.isValid());
		page.removeErrorMessage("second");
		assertNull(page.getErrorMessage());
		// With no messages left the page is valid and shows no error.
		assertTrue(page.isValid());
	}
}
