/*
 * Starts debugging an experiment through the debug support that the plug-in registers statically.
 * Each launch runs as a UI job inside a progress group and records the experiment as last
 * launched. The tooltip of the instance built for a workbench window reflects that list.
 */
package com.miremex.debug.action;

import com.miremex.actions.model.AbstractRunAction;
import com.miremex.actions.model.IDebugSupport;
import com.miremex.objectmodel.elements.experiment.IExperiment;
import com.miremex.ui.DebugMessages;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.progress.UIJob;

public class DebugExperimentAction extends AbstractRunAction implements IWorkbenchWindowActionDelegate {
	
	/**
	 * Set only by the window constructor; resetTitle does nothing while it is null.
	 */
	private static DebugExperimentAction instance;
	
	public DebugExperimentAction() {}
	
	public DebugExperimentAction(IWorkbenchWindow targetWindow) {
		super(targetWindow);
		instance = this;
	}
	
	/**
	 * The plug-in hands in its debug support when it starts and takes it back (null) when it
	 * stops; debugging starts through it.
	 */
	public static void setDebugSupport(IDebugSupport support) {
		// Writes the inherited static field, so the value is shared by every instance and by
		// debugExperiment.
		debugSupport = support;
	}

	public static void debugExperiment(final IExperiment experiment) {
		IProgressMonitor monitor = Job.getJobManager().createProgressGroup();
		// The group has 100 units and all of them go to the job at the setProgressGroup call.
		monitor.beginTask(DebugMessages.debugExperimentTask, 100); 
		try {
			Job job = new UIJob(DebugMessages.debugExperimentJob) {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					try {
						// Any exception here, including one from a null debugSupport, is caught
						// below and turned into an ERROR status.
						debugSupport.startDebugging(monitor, experiment);
					} catch (Exception e) {
						e.printStackTrace();
						return new Status(IStatus.ERROR, "com.miremex.ui", 0, DebugMessages.debugExperimentError, e);
					}
					
			        return Status.OK_STATUS;
				}
			};
			job.setProgressGroup(monitor, 100);
			
			job.schedule();
			
			// Recorded as soon as the job is scheduled, before it runs, so the list includes the
			// experiment even if debugging then fails.
			addLastLaunchedExperiment(experiment);
		} finally {
			// Runs even if creating or scheduling the job throws, so the group is always closed.
			monitor.done();
		}
	}
	
	protected static void resetTitle() {
		if (instance != null) {
			List<IExperiment> list = DebugExperimentAction.listLastLaunchedExperiments;
			if (!list.isEmpty()) {
				// Each pass overwrites the tooltip, so the last experiment in the list decides it;
				// with entries A then B the tooltip names B.
				for (IExperiment e: list) {
					instance.setToolTipText(String.format(DebugMessages.debugExperimentTooltip, e.getModel().getName(), e.getName()));
				}
			}
			else {
				// With no launched experiments the generic tooltip is shown.
				instance.setToolTipText(DebugMessages.debugTooltip);
			}
		}
	}

	@Override
	protected void perform(IExperiment experiment) {
		debugExperiment(experiment);
	}
	
	@Override
	public boolean isEnabled() {
		// Always true, regardless of selection or debugger state.
		return true;
	}
	
	@Override
	public void init(IWorkbenchWindow window) {
	}
	
	@Override
	public void run(IAction action) {
		init(action);
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
