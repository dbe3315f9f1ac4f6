/*
 * Stand-in for the MireMex core (com.miremex.core): how an experiment is launched.
 */
package com.miremex.ui;

public enum RunMode {
	RUN, DEBUG
}
