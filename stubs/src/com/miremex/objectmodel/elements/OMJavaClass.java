/*
 * Stand-in for the MireMex core (com.miremex.core): a plain Java class of a model.
 */
package com.miremex.objectmodel.elements;

public class OMJavaClass extends OMAbstractContainerElement {

	public OMJavaClass(OMModel model, String name) {
		super(model, name);
	}

	@Override
	public String getObjectTypeName() {
		return "Java Class";
	}
}
