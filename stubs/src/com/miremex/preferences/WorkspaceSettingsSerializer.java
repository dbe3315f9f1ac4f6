/*
 * Stand-in for the MireMex core (com.miremex.core): reads and writes the workspace settings XML
 * through the serializers registered for its elements. The XML is kept in the preference
 * MireMex.WorkspaceSettings, written at workbench shutdown.
 */
package com.miremex.preferences;

import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.util.ErrorHandlingUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class WorkspaceSettingsSerializer {

	public static final String PREFERENCE = "MireMex.WorkspaceSettings";

	private static final WorkspaceSettingsSerializer instance = new WorkspaceSettingsSerializer();

	private final Map<String, ICustomPropertySerializer> serializers = new ConcurrentHashMap<>();

	public static WorkspaceSettingsSerializer getInstance() {
		return instance;
	}

	public void registerCustomPropertySerializer(ICustomPropertySerializer serializer) {
		serializers.put(serializer.getCustomPropertyName(), serializer);
	}

	public void unregisterCustomPropertySerializer(String propertyName) {
		serializers.remove(propertyName);
	}

	/**
	 * Sets each element of the settings XML that has a registered serializer as the setting of
	 * its name. Without overwrite, settings the context already holds are kept.
	 */
	public void loadCustomSettings(WorkspaceContext context, String settingsXml, boolean overwrite) {
		try {
			Element root = new SAXBuilder().build(new StringReader(settingsXml)).getRootElement();
			for (Element element : root.getChildren()) {
				ICustomPropertySerializer serializer = serializers.get(element.getName());
				if (serializer != null && (overwrite || !context.getSettings().getCustomProperties().containsKey(element.getName()))) {
					context.getSettings().setCustomProperty(element.getName(), serializer.deserialize(context, element));
				}
			}
		} catch (JDOMException | IOException e) {
			ErrorHandlingUtils.log(e);
		}
	}

	/**
	 * Stores the settings of every registered serializer in the preference and saves it.
	 */
	public void saveCustomSettings(WorkspaceContext context) throws IOException {
		StringBuilder settingsXml = new StringBuilder("<WorkspaceSettings>");
		for (ICustomPropertySerializer serializer : serializers.values()) {
			Object value = context.getSettings().getCustomProperties().get(serializer.getCustomPropertyName());
			if (value != null) {
				settingsXml.append(serializer.serialize(value));
			}
		}
		settingsXml.append("</WorkspaceSettings>");
		MireMexPreferences.getPreferenceStore().setValue(PREFERENCE, settingsXml.toString());
		((IPersistentPreferenceStore) MireMexPreferences.getPreferenceStore()).save();
	}
}
