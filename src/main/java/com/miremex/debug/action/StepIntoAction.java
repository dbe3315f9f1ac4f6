/*
 * Steps into from the current frame, enabled only when a frame exists and it allows stepping into.
 */
package com.miremex.debug.action;

import com.miremex.debug.DebugManager;

import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class StepIntoAction extends CurrentFrameEnabledAction {
	public StepIntoAction() {
	}

	@Override
	public void run() {
		DebugManager.getInstance().stepInto();
	}

	@Override
	public void currentFrameChanged(IJavaStackFrame frame) {
		setEnabled(frame != null && frame.canStepInto());
	}
}
