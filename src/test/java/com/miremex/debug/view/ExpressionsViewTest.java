/*
 * Tests the Expressions view's watch expressions end to end. Expressions are added through the
 * toolbar action the view contributed, with the dialog answer queued first. Their labels, the
 * detail document and an edit are then checked against a model suspended where x is 5. Other tests
 * check cancelled dialogs, the label formats with fake expressions, the private formatValue method
 * reached by reflection, and when the remove action is enabled. All tests share the platform's one
 * expression manager, and tearDown disposes the label provider before cleanUp runs.
 */
package com.miremex.debug.view;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.action.AddWatchExpressionAction;
import com.miremex.debug.action.EditWatchExpressionAction;
import com.miremex.debug.action.RemoveWatchExpressionAction;
import com.miremex.ui.DebugMessages;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * Watch expressions added, edited, re-evaluated and removed in the Expressions view, their
 * labels and the detail pane.
 */
public class ExpressionsViewTest {

	/**
	 * Shared across tests, so the expression counts asserted below assume no expressions are left
	 * over from an earlier test.
	 */
	private final IExpressionManager manager = DebugPlugin.getDefault().getExpressionManager();
	/**
	 * JUnit 4 makes a new instance for each test, so each test gets its own provider, which
	 * tearDown disposes.
	 */
	private final ExpressionsViewLabelProvider labels = new ExpressionsViewLabelProvider();

	@After
	public void tearDown() throws Exception {
		labels.dispose();
		cleanUp();
	}

	private String label(Object element) {
		return ui(() -> labels.getText(element));
	}

	/**
	 * The answer is queued before the action runs because the action opens the dialog inside run.
	 * The action is looked up on the view's toolbar by id, so this is the view's own instance; if
	 * the id is not found, find gives null and the cast call throws.
	 */
	private void add(ExpressionsView view, String text) {
		answerDialog(DebugMessages.addWatchExpression, text, IDialogConstants.OK_LABEL);
		ui(() -> ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager()
				.find("com.miremex.debug.action.AddWatchExpressionAction")).getAction().run());
	}

	@Test
	public void addedExpressionsShowTheirValuesInTheViewAndTheDetailPane() throws Exception {
		// The model is suspended where x is 5, which gives the expected values below: "x + 1" is
		// 6, "x * 10" is 50 and the detail is "x is 5".
		debugToLineSix(createModel());
		ExpressionsView view = (ExpressionsView) ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ExpressionsView.ID));
		add(view, "x + 1");
		add(view, "nosuch");
		add(view, "new StringBuilder(\"x is \").append(x)");
		// Takes the first three expressions in the manager. Arrays.copyOf pads with null if there
		// are fewer, and the labels in the next wait would then fail.
		IWatchExpression[] expressions = java.util.Arrays.copyOf(manager.getExpressions(), 3, IWatchExpression[].class);
		// The label is the quoted text, " = " and the value, or the quoted text followed by the
		// not-evaluable message when there is no value.
		waitFor("the values", () -> label(expressions[0]).equals("\"x + 1\" = 6")
				&& label(expressions[1]).equals("\"nosuch\" " + DebugMessages.expressionNotEvaluable));
		// the detail runs toString in the model's thread, which fails while an evaluation runs there
		waitFor("the last value and the view's refreshes", () -> expressions[2].getValue() != null && !expressions[2].isPending()
				&& java.util.Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> DebugMessages.updateExpressionsJob.equals(job.getName())));

		// Private fields are read by name, so renaming treeViewer or document in the view breaks
		// this test.
		TreeViewer tree = (TreeViewer) field(view, "treeViewer");
		IDocument detail = (IDocument) field(view, "document");
		// One row for each of the three added expressions.
		waitFor("the view's rows", () -> ui(() -> tree.getTree().getItemCount()) == 3);
		// Selecting the third expression fills the detail document with the toString of its value,
		// "x is " with 5 appended.
		ui(() -> tree.setSelection(new StructuredSelection(expressions[2])));
		waitFor("the detail", () -> "x is 5".equals(ui(() -> detail.get())));

		// The edit action is created here rather than taken from the view, and it gets the
		// expression from the selection event whose source is the tree.
		answerDialog(DebugMessages.editWatchExpression, "x * 10", IDialogConstants.OK_LABEL);
		ui(() -> {
			EditWatchExpressionAction edit = new EditWatchExpressionAction();
			edit.selectionChanged(new SelectionChangedEvent(tree, new StructuredSelection(expressions[0])));
			edit.run();
		});
		// The same expression object now shows the new text and 5 * 10 = 50, so the edit changes
		// the expression in place rather than adding a new one.
		waitFor("the edited value", () -> label(expressions[0]).equals("\"x * 10\" = 50"));
	}

	@Test
	public void cancelledDialogsChangeNothing() {
		answerDialog(DebugMessages.addWatchExpression, "x", IDialogConstants.CANCEL_LABEL);
		ui(() -> new AddWatchExpressionAction().run());
		// Zero only holds if the manager started this test empty.
		assertEquals(0, manager.getExpressions().length);

		// Added straight to the manager with no debug target, so nothing evaluates it here.
		IWatchExpression expression = manager.newWatchExpression("y");
		manager.addExpression(expression);
		answerDialog(DebugMessages.editWatchExpression, "z", IDialogConstants.CANCEL_LABEL);
		ui(() -> {
			EditWatchExpressionAction edit = new EditWatchExpressionAction();
			edit.selectionChanged(new SelectionChangedEvent(fake(ISelectionProvider.class, Map.of()), new StructuredSelection(expression)));
			edit.run();
		});
		// After the cancel, the text and the count are both unchanged.
		assertEquals("y", expression.getExpressionText());
		assertEquals(1, manager.getExpressions().length);
	}

	@Test
	public void labelsTellEnabledDisabledAndNotEvaluable() {
		// Getters missing from a fake's map read as false or null, as the expected labels show.
		IValue five = fake(IValue.class, Map.of("getValueString", "5"));
		assertEquals("\"x\" = 5", label(fake(IWatchExpression.class, Map.of("isEnabled", true, "getExpressionText", "x", "getValue", five))));
		// isEnabled is left out, so this expression is disabled; it has a value yet is labeled
		// disabled, so the disabled check comes before the value.
		assertEquals("\"x\" (" + DebugMessages.expressionDisabled + ")",
				label(fake(IWatchExpression.class, Map.of("getExpressionText", "x", "getValue", five))));
		// Enabled but with no value, so the label is not-evaluable.
		assertEquals("\"x\" " + DebugMessages.expressionNotEvaluable,
				label(fake(IWatchExpression.class, Map.of("isEnabled", true, "getExpressionText", "x"))));
	}

	@Test
	public void detailFormatsArraysObjectsAndCutsAt2000Characters() throws Exception {
		ExpressionsView view = new ExpressionsView();
		// The view is never shown; it only gets a fake current frame whose thread is an empty fake
		// before formatValue is called.
		view.currentFrameChanged(fake(IJavaStackFrame.class, Map.of("getThread", fake(IJavaThread.class, Map.of()))));
		// formatValue is private and is found by its Object parameter, so renaming it or changing
		// its signature throws NoSuchMethodException here.
		Method format = ExpressionsView.class.getDeclaredMethod("formatValue", Object.class);
		format.setAccessible(true);

		IJavaValue one = fake(IJavaValue.class, Map.of("getValueString", "1"));
		IJavaValue two = fake(IJavaValue.class, Map.of("getValueString", "2"));
		// Array elements are joined with ", " inside brackets, and an empty array gives "[]".
		assertEquals("[1, 2]", format.invoke(view, fake(IJavaArray.class, Map.of("getValues", new IJavaValue[] { one, two }))));
		assertEquals("[]", format.invoke(view, fake(IJavaArray.class, Map.of("getValues", new IJavaValue[0]))));
		IJavaValue text = fake(IJavaValue.class, Map.of("getValueString", "a text"));
		// For an object, the result is the value string of whatever sendMessage returns.
		assertEquals("a text", format.invoke(view, fake(IJavaObject.class, Map.of("sendMessage", text))));

		// 1000 values of "12345" would take 1 + 1000 * 5 + 999 * 2 + 1 = 7000 characters, so the
		// result is cut to exactly 2000 characters including the closing "...".
		IJavaValue[] many = new IJavaValue[1000];
		java.util.Arrays.fill(many, fake(IJavaValue.class, Map.of("getValueString", "12345")));
		String cut = (String) format.invoke(view, fake(IJavaArray.class, Map.of("getValues", many)));
		assertEquals(2000, cut.length());
		assertTrue(cut.startsWith("[12345, 12345") && cut.endsWith("..."));
	}

	@Test
	public void removeActsOnlyWhenEverySelectedItemIsAnExpression() {
		IWatchExpression a = manager.newWatchExpression("a");
		IWatchExpression b = manager.newWatchExpression("b");
		manager.addExpressions(new IWatchExpression[] { a, b });
		RemoveWatchExpressionAction remove = new RemoveWatchExpressionAction();
		ISelectionProvider source = fake(ISelectionProvider.class, Map.of());

		// A mixed selection disables the action.
		remove.selectionChanged(new SelectionChangedEvent(source, new StructuredSelection(List.of(a, "not an expression"))));
		assertFalse(remove.isEnabled());
		// So does an empty selection.
		remove.selectionChanged(new SelectionChangedEvent(source, StructuredSelection.EMPTY));
		assertFalse(remove.isEnabled());
		// Only a non-empty selection made entirely of watch expressions enables it, and run then
		// removes both, leaving none.
		remove.selectionChanged(new SelectionChangedEvent(source, new StructuredSelection(List.of(a, b))));
		assertTrue(remove.isEnabled());
		remove.run();
		assertEquals(0, manager.getExpressions().length);
	}
}
