/*
 * Declares callbacks for batches of added, removed and changed stored breakpoints and for a change
 * in their batch bound state.
 */
package com.miremex.debug.breakpoints;

/**
 * Allows implementors to listen for breakpoint events.
 *
 */
public interface IBreakpointListener {

	void breakpointsAdded(StoredBreakpoint[] newBreakpoint);

	void breakpointsRemoved(StoredBreakpoint[] removedBreakpoints);

	void breakpointsChanged(StoredBreakpoint[] breakpoints);

	void breakpointsBatchBoundStateChanged();
}
