/*
 * Stand-in for the MireMex core (com.miremex.core): knows the running experiment, its process and
 * whether it is profiled, and tells listeners when it starts and stops. When the model's process
 * ends, a debug event whose source is the experiment is fired.
 */
package com.miremex.ui;

import com.miremex.objectmodel.elements.experiment.IExperiment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IProcess;

public class ModelExecutor implements IDebugEventSetListener {

	private final List<ModelExecutionListener> listeners = new CopyOnWriteArrayList<>();
	private volatile IExperiment currentExperiment;
	private volatile IProcess process;
	private volatile boolean profilingEnabled;

	public void addListener(ModelExecutionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ModelExecutionListener listener) {
		listeners.remove(listener);
	}

	public IExperiment getCurrentExperiment() {
		return currentExperiment;
	}

	public long getProcessId() {
		return Long.parseLong(process.getAttribute(IProcess.ATTR_PROCESS_ID));
	}

	public boolean isRunning() {
		return process != null && !process.isTerminated();
	}

	public boolean isProfilingEnabled() {
		return profilingEnabled;
	}

	public void setProfilingEnabled(boolean profilingEnabled) {
		this.profilingEnabled = profilingEnabled;
	}

	/**
	 * Called by RunExperimentAction once the model's process runs.
	 */
	public void started(IExperiment experiment, IProcess modelProcess) {
		currentExperiment = experiment;
		process = modelProcess;
		DebugPlugin.getDefault().addDebugEventListener(this);
		for (ModelExecutionListener listener : listeners) {
			listener.start(experiment);
		}
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			if (event.getKind() == DebugEvent.TERMINATE && event.getSource() == process) {
				DebugPlugin.getDefault().removeDebugEventListener(this);
				IExperiment experiment = currentExperiment;
				for (ModelExecutionListener listener : listeners) {
					listener.stop(experiment);
				}
				DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(experiment, DebugEvent.TERMINATE) });
			}
		}
	}
}
