/*
 * Stand-in for the MireMex core (com.miremex.core): a model element with children.
 */
package com.miremex.objectmodel.elements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class OMAbstractContainerElement extends OMAbstractModelElement implements IReadContainer {

	private final List<OMAbstractModelElement> children = new CopyOnWriteArrayList<>();

	protected OMAbstractContainerElement(OMAbstractContainerElement parent, String name) {
		super(parent, name);
	}

	@Override
	public List<OMAbstractModelElement> getChildren() {
		return children;
	}
}
