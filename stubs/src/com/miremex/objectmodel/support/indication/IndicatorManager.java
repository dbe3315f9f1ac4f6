/*
 * Stand-in for the MireMex core (com.miremex.core): the place the editors of the model show.
 */
package com.miremex.objectmodel.support.indication;

public class IndicatorManager {

	private static volatile Indicator activeIndicator;

	public static void setActiveIndicator(Indicator indicator) {
		activeIndicator = indicator;
	}

	public static Indicator getActiveIndicator() {
		return activeIndicator;
	}
}
