/*
 * Stand-in for the MireMex core (com.miremex.core): builds an experiment's model and launches its
 * first active object class through JDT launching, under the Java debugger in DEBUG mode and with
 * a JFR recording when profiling is enabled.
 */
package com.miremex.actions.model;

import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.experiment.IExperiment;
import com.miremex.ui.ModelExecutor;
import com.miremex.ui.ProfilerCommands;
import com.miremex.ui.RunMode;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Display;

public class RunExperimentAction {

	public static void run(IExperiment experiment, RunMode mode, IProgressMonitor monitor) {
		OMModel model = experiment.getModel();
		ModelExecutor executor = MireMexWorkspace.getGlobalContext().getModelExecutor();
		try {
			new BuildJob(List.of(model), Display.getDefault(), false).run(monitor);
			ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION).newInstance(null, model.getName());
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					MireMexWorkspace.getGlobalContext().getModelWorkSupport(model).getBuildEclipseProject().getName());
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
					model.getJavaPackageName() + "." + model.getActiveObjectClasses().get(0).getName());
			if (executor.isProfilingEnabled()) {
				configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ProfilerCommands.createRecordingArgument(model.getName()));
			}
			if (mode == RunMode.DEBUG) {
				Display.getDefault().syncExec(AbstractRunAction.getDebugSupport()::setupDebugView);
			}
			ILaunch launch = configuration.launch(mode == RunMode.DEBUG ? ILaunchManager.DEBUG_MODE : ILaunchManager.RUN_MODE, monitor);
			executor.started(experiment, launch.getProcesses()[0]);
		} catch (CoreException | InvocationTargetException e) {
			throw new IllegalStateException("Could not launch " + experiment.getName(), e);
		}
	}
}
