/*
 * Callbacks that DebugManager makes after a Java thread suspends or is released.
 */
package com.miremex.debug;

public interface IThreadsListener {
	public void threadSuspended();
	public void threadReleased();
}
