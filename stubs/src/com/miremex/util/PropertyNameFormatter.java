/*
 * Stand-in for the MireMex core (com.miremex.core): shows a property name as words, e.g.
 * "onStartup" as "On startup".
 */
package com.miremex.util;

public class PropertyNameFormatter {

	public static String format(String propertyName) {
		String words = propertyName.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
		return words.isEmpty() ? words : Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}
}
