/*
 * Stand-in for the MireMex core (com.miremex.core): the edition check. This edition has no
 * debugger, so the debugger plug-in may not start.
 */
package com.miremex.ui;

public class StartupGuard {

	private static volatile boolean startAllowed = false;

	public static boolean isStartAllowed() {
		return startAllowed;
	}

	/**
	 * For tests only: nothing but a test's own call lets the debugger plug-in start.
	 */
	public static void setStartAllowedForTest(boolean allowed) {
		startAllowed = allowed;
	}
}
