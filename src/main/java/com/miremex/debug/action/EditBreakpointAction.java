/*
 * Lets the user open a properties dialog on one selected stored breakpoint, parented to the active
 * workbench window's shell.
 */
package com.miremex.debug.action;

import com.miremex.debug.breakpoints.StoredBreakpoint;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class EditBreakpointAction extends SingleSelectionAction<StoredBreakpoint> {

	public EditBreakpointAction() {
		super(StoredBreakpoint.class);
	}

	@Override
	protected void run(StoredBreakpoint breakpoint) {
		// Opens the breakpoint's property page in a properties dialog.
		PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), breakpoint, null, null, null).open();
	}
	
	@Override
	protected boolean isItemSupported(StoredBreakpoint breakpoint) {
		// The breakpoint qualifies only when its primary element's Java resource at index 0
		// reports its file as generated.
		return breakpoint.getPrimaryElement().getJavaResource(0).isFileGenerated();
	}	
}
