/*
 * Opens the watch expression dialog on the single selected expression so that it is edited in
 * place. The dialog result is ignored, and the expression is not re-evaluated here.
 */
package com.miremex.debug.action;

import com.miremex.debug.ui.WatchExpressionDialog;

import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.ui.PlatformUI;

/**
 * Runs watch expression edit dialog. Doesn't call {@link IWatchExpression#evaluate()} itself
 */
public class EditWatchExpressionAction extends SingleSelectionAction<IWatchExpression> {
	
	public EditWatchExpressionAction() {
		super(IWatchExpression.class);
	}

	@Override
	protected void run(IWatchExpression watchExpression) {
		// Passes the existing expression object, so the dialog changes that expression directly
		// rather than a copy made here.
		WatchExpressionDialog dialog = new WatchExpressionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), watchExpression, true);
		dialog.open();
		
	}

}
