/*
 * Stand-in for the MireMex core (com.miremex.core): stores a Boolean workspace setting as the text
 * of its element.
 */
package com.miremex.preferences;

import com.miremex.objectmodel.elements.WorkspaceContext;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class BooleanPropertySerializer implements ICustomPropertySerializer {

	private final String propertyName;

	public BooleanPropertySerializer(String propertyName) {
		this.propertyName = propertyName;
	}

	@Override
	public String getCustomPropertyName() {
		return propertyName;
	}

	@Override
	public Object deserialize(WorkspaceContext context, Element element) {
		return Boolean.valueOf(element.getTextTrim());
	}

	@Override
	public String serialize(Object propertyValue) {
		return new XMLOutputter().outputString(new Element(propertyName).setText(String.valueOf(propertyValue)));
	}
}
