/*
 * Stand-in for the MireMex core (com.miremex.core): the marker of one property's code.
 */
package com.miremex.codegen.markup;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import org.eclipse.jface.text.Position;

public class SourceMarker implements ISourceMarker {

	private final OMAbstractModelElement element;
	private final String propertyName;
	private final Position position;

	public SourceMarker(OMAbstractModelElement element, String propertyName, Position position) {
		this.element = element;
		this.propertyName = propertyName;
		this.position = position;
	}

	@Override
	public OMAbstractModelElement getElement() {
		return element;
	}

	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public Position getPosition() {
		return position;
	}
}
