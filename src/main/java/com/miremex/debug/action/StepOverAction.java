/*
 * Steps over in the current frame, enabled only when a frame exists and it allows stepping over.
 */
package com.miremex.debug.action;

import com.miremex.debug.DebugManager;

import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class StepOverAction extends CurrentFrameEnabledAction {
	public StepOverAction() {
	}

	@Override
	public void run() {
		DebugManager.getInstance().stepOver();
	}

	@Override
	public void currentFrameChanged(IJavaStackFrame frame) {
		setEnabled(frame != null && frame.canStepOver());
	}
}
