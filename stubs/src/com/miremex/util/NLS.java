/*
 * Stand-in for the MireMex core (com.miremex.core): message classes are filled by
 * org.eclipse.osgi.util.NLS.
 */
package com.miremex.util;

public abstract class NLS extends org.eclipse.osgi.util.NLS {
}
