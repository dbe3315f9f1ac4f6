/*
 * Stand-in for the MireMex core (com.miremex.core): turns one workspace setting into an XML element
 * of the workspace settings and back.
 */
package com.miremex.preferences;

import com.miremex.objectmodel.elements.WorkspaceContext;

import org.jdom2.Element;

public interface ICustomPropertySerializer {

	/**
	 * The setting's name, which is also the name of its XML element.
	 */
	String getCustomPropertyName();

	Object deserialize(WorkspaceContext context, Element element);

	/**
	 * @return the setting's XML element as text, or "" for nothing to store
	 */
	String serialize(Object propertyValue);
}
