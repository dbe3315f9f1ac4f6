/*
 * Stand-in for the MireMex core (com.miremex.core): an active object class. Its generated class
 * has a main method that runs its properties' code in order.
 */
package com.miremex.objectmodel.elements;

public class OMActiveObjectClass extends OMAbstractContainerElement {

	public OMActiveObjectClass(OMModel model, String name) {
		super(model, name);
	}

	@Override
	public String getObjectTypeName() {
		return "Active Object Class";
	}
}
