/*
 * Adapts the variables tree content provider so the expression manager can be the root. The
 * manager's children are its expressions, and an expression's children are whatever the superclass
 * gives for its current value. Expressions report the platform expression manager as their parent.
 * Every other element is delegated to the superclass.
 */
package com.miremex.debug.view;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.jface.viewers.Viewer;

public class ExpressionsViewContentProvider extends VariablesViewContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof IExpressionManager) {
			IExpressionManager em = (IExpressionManager) element;
			// A manager with no expressions falls through to super.getChildren with the manager
			// itself.
			if (em.hasExpressions()) {
				return em.getExpressions();
			}
		} else if (element instanceof IExpression) {
			IExpression expression = (IExpression) element;
			// The expression is replaced by its value, so the expansion shows the value's members
			// rather than the expression's.
			return super.getChildren(expression.getValue());
		}
		return super.getChildren(element);
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IExpression) {
			return DebugPlugin.getDefault().getExpressionManager();
		}
		return super.getParent(element);
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IExpressionManager) {
			return ((IExpressionManager) element).hasExpressions();
		} else if (element instanceof IExpression) {
			IExpression expression = (IExpression) element;
			return super.hasChildren(expression.getValue());
		}
		return super.hasChildren(element);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}
}
