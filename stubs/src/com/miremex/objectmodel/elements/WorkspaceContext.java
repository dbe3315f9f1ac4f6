/*
 * Stand-in for the MireMex core (com.miremex.core): the open models with their settings, work
 * support and model executor; tells listeners of property changes.
 */
package com.miremex.objectmodel.elements;

import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.ui.ModelExecutor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkspaceContext {

	private final List<OMModel> models = new CopyOnWriteArrayList<>();
	private final Map<OMModel, ModelWorkSupport> workSupports = new ConcurrentHashMap<>();
	private final WorkspaceSettings settings = new WorkspaceSettings();
	private final ModelExecutor modelExecutor = new ModelExecutor();
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public List<OMModel> getModels() {
		return models;
	}

	public void addModel(OMModel model) {
		models.add(model);
	}

	public WorkspaceSettings getSettings() {
		return settings;
	}

	public ModelWorkSupport getModelWorkSupport(OMModel model) {
		return workSupports.computeIfAbsent(model, ModelWorkSupport::new);
	}

	public ModelExecutor getModelExecutor() {
		return modelExecutor;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void firePropertyChange(String propertyName) {
		propertyChangeSupport.firePropertyChange(propertyName, null, null);
	}
}
