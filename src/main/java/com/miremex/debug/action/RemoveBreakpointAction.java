package com.miremex.debug.action;

import com.miremex.debug.breakpoints.StoredBreakpoint;

/**
 * run receives every selected breakpoint at once, as an array.
 */
public class RemoveBreakpointAction extends i<StoredBreakpoint> {

	public RemoveBreakpointAction() {
		super(StoredBreakpoint.class);
	}

	@Override
	protected void run(StoredBreakpoint[] breakpoints) {
	}
}
