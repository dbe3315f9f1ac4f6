/*
 * Stand-in for the MireMex core (com.miremex.core): writes to the Eclipse log.
 */
package com.miremex.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Plugin;

public class ErrorHandlingUtils {

	private static final ILog log = ILog.of(ErrorHandlingUtils.class);

	public static void log(String message) {
		log.info(message);
	}

	/**
	 * Logs the message as an error of the given plug-in.
	 */
	public static void log(Plugin plugin, String message) {
		plugin.getLog().error(message);
	}

	public static void log(Throwable throwable) {
		log.error(String.valueOf(throwable.getMessage()), throwable);
	}

	public static void error(String format, Object... args) {
		log.error(String.format(format, args));
	}
}
