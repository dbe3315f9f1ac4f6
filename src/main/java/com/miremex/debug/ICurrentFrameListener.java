/*
 * Callback for changes of DebugManager's selected frame, which may be null.
 */
package com.miremex.debug;

import org.eclipse.jdt.debug.core.IJavaStackFrame;

public interface ICurrentFrameListener {
	public void currentFrameChanged(IJavaStackFrame currentFrame);
}
