/*
 * Keeps an action's enabled state tied to the debugger's current stack frame through the manager's
 * frame listener.
 */
package com.miremex.debug.action;

import com.miremex.debug.DebugManager;
import com.miremex.debug.ICurrentFrameListener;

public abstract class CurrentFrameEnabledAction extends AbstractActionDelegate implements ICurrentFrameListener {
	@Override
	public void init() {
		super.init();
		
		DebugManager.getInstance().addCurrentFrameListener(this);
		
		// Syncs with the frame already present at registration.
		currentFrameChanged(DebugManager.getInstance().getCurrentFrame());
	}
	
	@Override
	public void dispose() {
		DebugManager.getInstance().removeCurrentFrameListener(this);
	}
}
