/*
 * Stand-in for the MireMex core (com.miremex.core): marks a place in a model element. The stand-in
 * keeps the range of a property's code, not the point in the element's graphics (x, y).
 */
package com.miremex.objectmodel.support.indication;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

public class Indicator {

	private final OMAbstractModelElement element;
	private final String propertyName;
	private final int offset;
	private final int length;

	/**
	 * @param offset start of the range inside the property's code
	 */
	public Indicator(OMAbstractModelElement element, String propertyName, int x, int y, int offset, int length) {
		this.element = element;
		this.propertyName = propertyName;
		this.offset = offset;
		this.length = length;
	}

	public boolean hasPropertyLocation() {
		return element != null && propertyName != null && offset >= 0 && length >= 0;
	}

	public int getOffset() {
		return offset;
	}
}
