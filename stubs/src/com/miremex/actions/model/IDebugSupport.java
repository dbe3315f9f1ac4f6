/*
 * Stand-in for the MireMex core (com.miremex.core): what the debugger plug-in offers the core. The
 * plug-in hands it to its DebugExperimentAction, from where the core reaches it
 * (AbstractRunAction.getDebugSupport()).
 */
package com.miremex.actions.model;

import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.experiment.IExperiment;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDebugSupport {

	WorkspaceContext getContext();

	/**
	 * Shows the debugger's views; called in the UI thread when a debug launch starts.
	 */
	void setupDebugView();

	void startDebugging(IProgressMonitor monitor, IExperiment experiment);

	ICustomBreakPointManager getBreakpointToggler();

	IJavaEditorRegistry getJavaEditorRegistry();

	/**
	 * A SourceMarker gives the breakpoint lines of its property; a List of element id, property
	 * name, set of lines and element moves that property's breakpoints to the lines.
	 */
	Object getAdapter(Object object);
}
