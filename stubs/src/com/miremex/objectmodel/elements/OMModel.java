/*
 * Stand-in for the MireMex core (com.miremex.core): a model, the container of its classes and
 * experiments. Its code is generated into the Java package it names.
 */
package com.miremex.objectmodel.elements;

import java.util.List;

public class OMModel extends OMAbstractContainerElement {

	private final String javaPackageName;

	public OMModel(String name, String javaPackageName) {
		super(null, name);
		this.javaPackageName = javaPackageName;
	}

	public String getJavaPackageName() {
		return javaPackageName;
	}

	@Override
	public OMModel getModel() {
		return this;
	}

	@Override
	public String getObjectTypeName() {
		return "Model";
	}

	public List<OMActiveObjectClass> getActiveObjectClasses() {
		return getChildren().stream().filter(OMActiveObjectClass.class::isInstance).map(OMActiveObjectClass.class::cast).toList();
	}

	public List<OMJavaClass> getJavaClasses() {
		return getChildren().stream().filter(OMJavaClass.class::isInstance).map(OMJavaClass.class::cast).toList();
	}
}
