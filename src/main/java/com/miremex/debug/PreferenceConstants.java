package com.miremex.debug;

/**
 * Keys of the debug settings stored in the workspace settings.
 */
public interface PreferenceConstants 
{
	
	/**
	 * Both keys are passed to unregisterCustomPropertySerializer when the plug-in stops.
	 */
	public static final String FILTER_SYSTEM_THREADS = "com.miremex.debug.settings.filterSystemThreads";
	
	public static final String BREAKPOINTS = "com.miremex.debug.settings.Breakpoints";

}
