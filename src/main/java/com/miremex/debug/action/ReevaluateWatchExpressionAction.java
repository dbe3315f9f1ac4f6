/*
 * Re-evaluates every selected watch expression and then refreshes the owning expressions view
 * once, passing it the whole batch.
 */
package com.miremex.debug.action;

import com.miremex.debug.view.ExpressionsView;

import org.eclipse.debug.core.model.IWatchExpression;

/**
 * Click this to evaluate all selected watch expressions
 */
public class ReevaluateWatchExpressionAction extends MultiSelectionAction<IWatchExpression> {
	
	private final ExpressionsView view;
	
	public ReevaluateWatchExpressionAction(ExpressionsView view) {
		super(IWatchExpression.class);
		this.view = view;
	}
	
	@Override
	protected void run(IWatchExpression[] items) {
		for (IWatchExpression watchExpression: items) {
			watchExpression.evaluate();
		}
		
		// Called after the loop, so the view sees all results together, using the same array that
		// was evaluated.
		view.expressionsChanged(items);
	}

}
