/*
 * Resumes the debugger and stays enabled only while a current frame exists and it can resume.
 */
package com.miremex.debug.action;

import com.miremex.debug.DebugManager;

import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class ResumeAction extends CurrentFrameEnabledAction {
	public ResumeAction() {
	}

	@Override
	public void run() {
		DebugManager.getInstance().resume();
	}

	@Override
	public void currentFrameChanged(IJavaStackFrame frame) {
		// With a null frame, such as no suspended thread, the action is disabled.
		setEnabled(frame != null && frame.canResume());
	}
}
