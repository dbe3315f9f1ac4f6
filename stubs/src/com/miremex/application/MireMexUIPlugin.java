/*
 * Stand-in for the MireMex core (com.miremex.core): its activator. Like the MireMex application, it
 * saves the workspace settings when the workbench shuts down.
 */
package com.miremex.application;

import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.preferences.WorkspaceSettingsSerializer;
import com.miremex.util.ErrorHandlingUtils;

import java.io.IOException;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MireMexUIPlugin extends AbstractUIPlugin {

	private static MireMexUIPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
				@Override
				public boolean preShutdown(IWorkbench workbench, boolean forced) {
					try {
						WorkspaceSettingsSerializer.getInstance().saveCustomSettings(MireMexWorkspace.getGlobalContext());
					} catch (IOException e) {
						ErrorHandlingUtils.log(e);
					}
					return true;
				}

				@Override
				public void postShutdown(IWorkbench workbench) {
				}
			});
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MireMexUIPlugin getDefault() {
		return plugin;
	}
}
