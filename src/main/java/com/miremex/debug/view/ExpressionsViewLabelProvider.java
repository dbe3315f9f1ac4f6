/*
 * Labels watch expressions on top of the variables label provider. Icons tell disabled, evaluated
 * and not-evaluable expressions apart. The text shows the quoted expression followed by its value,
 * a disabled note or a not-evaluable note. Other elements go to the superclass.
 */
package com.miremex.debug.view;

import com.miremex.ui.DebugMessages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.swt.graphics.Image;

public class ExpressionsViewLabelProvider extends VariablesViewLabelProvider {

	@Override
	public Image getImage(Object element) {
		String imageName = null;
		if (element instanceof IExpression) {
			IExpression expression = (IExpression) element;
			if (expression instanceof IWatchExpression) {
				IWatchExpression we = (IWatchExpression) expression;
				if (!we.isEnabled()) {
					imageName = "expression_disabled_obj.gif";
				}
			}
			if (imageName == null) {
				if (expression.getValue() != null) {
					imageName = "expression_obj.gif";
				} else {
					imageName = "expression_not_evaluable_obj.gif";
				}
			}
		}
		if (imageName != null) {
			return getImage("icons/obj16/" + imageName);
		}
		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IExpression) {
			IExpression expression = (IExpression) element;
			String text = new StringBuilder(" ").append(DebugMessages.expressionNotEvaluable).toString();
			try {
				if (expression instanceof IWatchExpression && !((IWatchExpression) expression).isEnabled()) {
					text = new StringBuilder(" (").append(DebugMessages.expressionDisabled).append(")").toString();
				} else if (expression.getValue() != null) {
					text = new StringBuilder(" = ").append(expression.getValue().getValueString()).toString();
				}
			} catch (DebugException e) {
				e.printStackTrace();
			}
			return new StringBuilder("\"").append(expression.getExpressionText()).append("\"").append(text).toString();
		}
		return super.getText(element);
	}
}
