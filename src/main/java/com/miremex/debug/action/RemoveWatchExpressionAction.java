/*
 * Deletes the selected watch expressions from the platform expression manager in one call.
 */
package com.miremex.debug.action;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IWatchExpression;

public class RemoveWatchExpressionAction extends MultiSelectionAction<IWatchExpression> {
	
	public RemoveWatchExpressionAction() {
		super(IWatchExpression.class);
	}
	
	@Override
	protected void run(IWatchExpression[] watchExpressions) {
		DebugPlugin.getDefault().getExpressionManager().removeExpressions(watchExpressions);
	}

}
