/*
 * Stand-in for the MireMex core (com.miremex.core): the MireMex preferences, kept per workspace.
 */
package com.miremex.preferences;

import com.miremex.application.MireMexUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

public class MireMexPreferences {

	public static IPreferenceStore getPreferenceStore() {
		return MireMexUIPlugin.getDefault().getPreferenceStore();
	}
}
