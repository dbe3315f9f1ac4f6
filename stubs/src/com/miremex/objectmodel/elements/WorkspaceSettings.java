/*
 * Stand-in for the MireMex core (com.miremex.core): the settings of a workspace context, among
 * them the custom properties that plug-ins store.
 */
package com.miremex.objectmodel.elements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkspaceSettings {

	private final Map<String, Object> customProperties = new ConcurrentHashMap<>();

	public Map<String, Object> getCustomProperties() {
		return customProperties;
	}

	public Object getCustomProperty(String name, Object defaultValue) {
		return customProperties.getOrDefault(name, defaultValue);
	}

	public void setCustomProperty(String name, Object value) {
		customProperties.put(name, value);
	}
}
