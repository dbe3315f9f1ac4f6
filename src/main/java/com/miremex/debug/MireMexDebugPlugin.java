/*
 * Eclipse activator for the debug plug-in. start wires DebugManager into the debug action,
 * registers serializers for breakpoint and thread-filter settings, loads saved workspace settings
 * and initializes breakpoints, and stop undoes this wiring. The static instance is set in the
 * constructor and cleared in stop, so getDefault returns null after stop.
 */
package com.miremex.debug;

import com.miremex.ImageManager;
import com.miremex.debug.action.DebugExperimentAction;
import com.miremex.debug.breakpoints.BreakpointsSerializer;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.preferences.BooleanPropertySerializer;
import com.miremex.preferences.WorkspaceSettingsSerializer;
import com.miremex.ui.EncodedString;
import com.miremex.ui.StartupGuard;
import com.miremex.util.ErrorHandlingUtils;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MireMexDebugPlugin  extends AbstractUIPlugin 
{

	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.miremex.debug";

	public MireMexDebugPlugin() {
		super();
		// Set at construction so getDefault already works during start, which passes it to the
		// error log.
		instance = this;
	}

	private ImageManager imageManager = null;

	/**
	 * Returns the image manager of this plug-in
	 *
	 * @return the image manager
	 */
	public ImageManager getImageManager() {
		return imageManager;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
	    ErrorHandlingUtils.log("Starting DEBUG PLUGIN");
		super.start(context);
		// When the startup guard refuses, the message is logged and start fails with an
		// IllegalStateException, after super.start has run but before any debug wiring.
		if(!StartupGuard.isStartAllowed()) {
			String ex = new EncodedString(new long[] { 5590017688331811809L, -1818460763980472765L, -5584457661896445036L,
					3371211901233563178L, -6330276148788900139L, 3585359168536962747L, -2881946113195790000L,
					-8483142677620208113L, 7096612294783213200L}).toString();
			ErrorHandlingUtils.log(getDefault(), ex);
			throw new IllegalStateException(ex);
		}
		DebugExperimentAction.setDebugSupport(DebugManager.getInstance());

		WorkspaceSettingsSerializer serializer = WorkspaceSettingsSerializer.getInstance();
		// Serializers are registered before the settings are loaded, so the breakpoint and
		// thread-filter entries in the saved XML are read into the context.
		serializer.registerCustomPropertySerializer(new BreakpointsSerializer());
		
		serializer.registerCustomPropertySerializer(new BooleanPropertySerializer(PreferenceConstants.FILTER_SYSTEM_THREADS));

		String workspaceSettingsXML = MireMexPreferences.getPreferenceStore().getString("MireMex.WorkspaceSettings");
		// A missing or blank settings string skips both the loading and the change event; isBlank
		// also treats whitespace-only text as empty.
		if (workspaceSettingsXML!=null && !workspaceSettingsXML.isBlank()) {
			serializer.loadCustomSettings(MireMexWorkspace.getWorkspace().getContext(), workspaceSettingsXML, true);
			MireMexWorkspace.getWorkspace().getContext().firePropertyChange("Workspace Settings Loaded");
		}
		// Runs after settings loading, so any breakpoint settings restored into the context are
		// already in place when init runs.
		DebugManager.getInstance().getBreakpointManager().init();
		// Until this line runs, getImageManager returns null.
		imageManager = ImageManager.getInstance(getBundle());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		System.out.println("MireMexDebugPlugin.stop()");
		// The finally block makes super.stop run even if a cleanup step throws.
		try {
			DebugExperimentAction.setDebugSupport(null);

			WorkspaceSettingsSerializer serializer = WorkspaceSettingsSerializer.getInstance();
			serializer.unregisterCustomPropertySerializer(PreferenceConstants.FILTER_SYSTEM_THREADS);
			// Serializers are removed by the setting keys declared in PreferenceConstants.
			serializer.unregisterCustomPropertySerializer(PreferenceConstants.BREAKPOINTS);

			DebugManager.getInstance().shutdown();
			instance = null;
		} finally {
			super.stop(context);
		}
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MireMexDebugPlugin getDefault() {
		return instance;
	}

	private static MireMexDebugPlugin instance;

}
