/*
 * Stand-in for the MireMex core (com.miremex.core): how the model editors set and clear
 * breakpoints in a property's code.
 */
package com.miremex.actions.model;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

public interface ICustomBreakPointManager {

	/**
	 * @param line 0-based line inside the property's code
	 */
	void toggleBreakpoint(OMAbstractModelElement element, String propertyName, int line);
}
