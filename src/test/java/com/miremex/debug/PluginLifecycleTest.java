/*
 * Stops and starts the real debug bundle through OSGi and checks what start and stop do. Start
 * goes through the StartupGuard check, hands DebugManager to AbstractRunAction as debug support
 * and loads the workspace settings stored in the preference. Each test calls restart with stored
 * settings XML. Afterwards restore clears the settings, allows start again and starts the bundle.
 */
package com.miremex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miremex.actions.model.AbstractRunAction;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.preferences.WorkspaceSettingsSerializer;
import com.miremex.ui.StartupGuard;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Start and stop of the plug-in, as Equinox does them. Runs last: a restart leaves the
 * DebugManager unsubscribed from debug events.
 */
public class PluginLifecycleTest {

	/**
	 * Stored settings holding only the filterSystemThreads setting, set to false.
	 */
	private static final String FILTER_OFF = "<WorkspaceSettings><com.miremex.debug.settings.filterSystemThreads>false</com.miremex.debug.settings.filterSystemThreads></WorkspaceSettings>";

	private final Bundle bundle = Platform.getBundle(MireMexDebugPlugin.PLUGIN_ID);
	private final List<String> events = new ArrayList<>();
	/**
	 * Records only the property names of workspace change events.
	 */
	private final PropertyChangeListener listener = event -> events.add(event.getPropertyName());

	@After
	public void restore() throws BundleException {
		MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().clear();
		MireMexWorkspace.getWorkspace().removePropertyChangeListener(listener);
		MireMexPreferences.getPreferenceStore().setValue(WorkspaceSettingsSerializer.PREFERENCE, "");
		StartupGuard.setStartAllowedForTest(true);
		bundle.start();
	}

	private void restart(String storedSettings) throws BundleException {
		bundle.stop();
		MireMexPreferences.getPreferenceStore().setValue(WorkspaceSettingsSerializer.PREFERENCE, storedSettings);
		// As in a new session: no settings but those loaded from the stored XML.
		MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().clear();
		// Added after stop and after the properties are cleared, so events holds only what the
		// start fires.
		MireMexWorkspace.getWorkspace().addPropertyChangeListener(listener);
		bundle.start();
	}

	@Test
	public void startIsRefusedWithoutTheTestsCall() throws BundleException {
		// Starts from a restarted bundle with nothing stored before the start is refused.
		restart("");
		bundle.stop();
		StartupGuard.setStartAllowedForTest(false);
		try {
			bundle.start();
			fail("the edition check let the plug-in start");
		} catch (BundleException e) {
			// The guard's refusal reaches the test as a BundleException whose cause is an
			// IllegalStateException.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		assertNull(AbstractRunAction.getDebugSupport());
		// A refused start leaves the bundle resolved but not active, with no debug support handed
		// over.
		assertEquals(Bundle.RESOLVED, bundle.getState());
	}

	@Test
	public void startHandsOverSupportAndLoadsStoredSettings_stopUndoesIt() throws BundleException {
		restart(FILTER_OFF);
		assertSame(bundle, MireMexDebugPlugin.getDefault().getBundle());
		assertSame(DebugManager.getInstance(), AbstractRunAction.getDebugSupport());
		assertNotNull(MireMexDebugPlugin.getDefault().getImageManager());
		assertEquals(Boolean.FALSE, MireMexWorkspace.getGlobalContext().getSettings().getCustomProperty(PreferenceConstants.FILTER_SYSTEM_THREADS, null));
		// Loading the stored XML fires exactly one event, under this name.
		assertEquals(List.of("Workspace Settings Loaded"), events);

		bundle.stop();
		// Stop clears the plug-in's default instance as well as the debug support.
		assertNull(MireMexDebugPlugin.getDefault());
		assertNull(AbstractRunAction.getDebugSupport());
		// Neither serializer is registered any longer: loading the settings sets nothing.
		MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().clear();
		WorkspaceSettingsSerializer.getInstance().loadCustomSettings(MireMexWorkspace.getGlobalContext(),
				"<WorkspaceSettings><com.miremex.debug.settings.filterSystemThreads>false</com.miremex.debug.settings.filterSystemThreads>"
						+ "<com.miremex.debug.settings.Breakpoints/></WorkspaceSettings>", true);
		assertTrue(MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().isEmpty());
	}

	@Test
	public void blankStoredSettingsLoadNothing() throws BundleException {
		// Whitespace-only stored settings count as nothing stored: no load event and no filter
		// property.
		restart("  ");
		assertTrue(events.isEmpty());
		assertFalse(MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().containsKey(PreferenceConstants.FILTER_SYSTEM_THREADS));
	}
}
