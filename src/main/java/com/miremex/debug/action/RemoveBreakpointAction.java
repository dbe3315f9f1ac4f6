/*
 * Removes every selected stored breakpoint from the platform breakpoint manager by unwrapping each
 * one to its underlying platform breakpoint.
 */
package com.miremex.debug.action;

import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.util.ErrorHandlingUtils;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;

public class RemoveBreakpointAction extends MultiSelectionAction<StoredBreakpoint> {

	public RemoveBreakpointAction() {
		super(StoredBreakpoint.class);
	}

	@Override
	protected void run(StoredBreakpoint[] breakpoints) {
		try {
			// All are removed in a single manager call, and the true flag also deletes the
			// breakpoints' markers.
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
					Arrays.stream(breakpoints).map(StoredBreakpoint::getBreakpoint).toArray(IBreakpoint[]::new), true);
		} catch (CoreException e) {
			// Failures are logged, not rethrown.
			ErrorHandlingUtils.log(e);
		}
	}
}
