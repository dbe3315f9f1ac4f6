package com.miremex.debug.action;

import com.miremex.debug.breakpoints.StoredBreakpoint;

public class EditBreakpointAction extends n<StoredBreakpoint> {

	public EditBreakpointAction() {
		super(StoredBreakpoint.class);
	}

	@Override
	protected void run(StoredBreakpoint breakpoint) {
	}
	
	/**
	 * Offered only when resource 0 of the primary element is a generated file.
	 */
	@Override
	protected boolean isItemSupported(StoredBreakpoint breakpoint) {
		return breakpoint.getPrimaryElement().getJavaResource(0).isFileGenerated();
	}	
}
