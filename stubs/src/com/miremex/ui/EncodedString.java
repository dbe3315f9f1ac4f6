/*
 * Stand-in for the MireMex core (com.miremex.core). The real class decodes text that the plug-in
 * hides from a reader; this one decodes nothing and shows the numbers as they are.
 */
package com.miremex.ui;

import java.util.Arrays;

public class EncodedString {

	private final long[] data;

	public EncodedString(long[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return Arrays.toString(data);
	}
}
