/*
 * Steps out of the current frame, enabled only when a frame exists and it allows a step return.
 */
package com.miremex.debug.action;

import com.miremex.debug.DebugManager;

import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class StepReturnAction extends CurrentFrameEnabledAction {
	public StepReturnAction() {
	}

	@Override
	public void run() {
		DebugManager.getInstance().stepReturn();
	}

	@Override
	public void currentFrameChanged(IJavaStackFrame frame) {
		setEnabled(frame != null && frame.canStepReturn());
	}
}
