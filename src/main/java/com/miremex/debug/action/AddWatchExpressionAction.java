/*
 * Creates a blank watch expression, lets the user edit it in a dialog, and registers it with the
 * platform expression manager only when the dialog ends with OK.
 */
package com.miremex.debug.action;

import com.miremex.debug.ui.WatchExpressionDialog;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * Starts watch expression edit dialog. If the dialog returns OK it adds a new watch expression
 */
public class AddWatchExpressionAction extends Action {
	
	public AddWatchExpressionAction() {
	}
	
	@Override
	public void run() {
		IExpressionManager manager = DebugPlugin.getDefault().getExpressionManager();
		// The expression is edited in place by the dialog, so the same object is what gets added.
		IWatchExpression expression = manager.newWatchExpression("");
		WatchExpressionDialog dialog = new WatchExpressionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), expression, false);
		
		if (dialog.open() == Window.OK) {
			// On cancel nothing is registered and the new expression is simply dropped.
			manager.addExpression(expression);
		}
	}
}
