/*
 * Stand-in for the MireMex core (com.miremex.core): the MireMex workspace, with its one context.
 */
package com.miremex.objectmodel.elements;

import java.beans.PropertyChangeListener;

public class MireMexWorkspace {

	private static final MireMexWorkspace workspace = new MireMexWorkspace();

	private final WorkspaceContext context = new WorkspaceContext();

	public static MireMexWorkspace getWorkspace() {
		return workspace;
	}

	public static WorkspaceContext getGlobalContext() {
		return workspace.context;
	}

	public WorkspaceContext getContext() {
		return context;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		context.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		context.removePropertyChangeListener(listener);
	}
}
