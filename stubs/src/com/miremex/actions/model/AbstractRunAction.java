/*
 * Stand-in for the MireMex core (com.miremex.core): the base of the toolbar actions that launch
 * experiments. It keeps the experiments launched last; run() performs the latest again.
 */
package com.miremex.actions.model;

import com.miremex.objectmodel.elements.experiment.IExperiment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class AbstractRunAction extends Action implements IWorkbenchWindowActionDelegate {

	protected static final List<IExperiment> listLastLaunchedExperiments = new CopyOnWriteArrayList<>();

	/**
	 * Handed in by the debugger plug-in through its DebugExperimentAction; null while it is not
	 * started.
	 */
	protected static IDebugSupport debugSupport;

	protected AbstractRunAction() {
	}

	/**
	 * For the action in a window's toolbar.
	 */
	protected AbstractRunAction(IWorkbenchWindow window) {
	}

	public static IDebugSupport getDebugSupport() {
		return debugSupport;
	}

	protected static void addLastLaunchedExperiment(IExperiment experiment) {
		listLastLaunchedExperiments.remove(experiment);
		listLastLaunchedExperiments.add(experiment);
	}

	protected abstract void perform(IExperiment experiment);

	@Override
	public void run() {
		if (!listLastLaunchedExperiments.isEmpty()) {
			perform(listLastLaunchedExperiments.get(listLastLaunchedExperiments.size() - 1));
		}
	}

	/**
	 * Keeps the delegate's proxy action in step with this action.
	 */
	public void init(IAction action) {
		action.setEnabled(isEnabled());
		action.setToolTipText(getToolTipText());
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void run(IAction action) {
		run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}
}
