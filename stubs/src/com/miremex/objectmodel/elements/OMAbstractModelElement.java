/*
 * Stand-in for the MireMex core (com.miremex.core): an element of a model. It carries named
 * properties whose values are Java code; elements sort in the order they were created.
 */
package com.miremex.objectmodel.elements;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.support.ModelWorkSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class OMAbstractModelElement implements Comparable<OMAbstractModelElement> {

	private static final AtomicLong lastId = new AtomicLong();

	private final long id = lastId.incrementAndGet();
	private final String name;
	private final OMAbstractContainerElement parent;
	private final Map<String, String> properties = new LinkedHashMap<>();

	protected OMAbstractModelElement(OMAbstractContainerElement parent, String name) {
		this.parent = parent;
		this.name = name;
		if (parent != null) {
			parent.getChildren().add(this);
		}
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public OMAbstractContainerElement getParent() {
		return parent;
	}

	public OMModel getModel() {
		return parent.getModel();
	}

	public abstract String getObjectTypeName();

	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void setProperty(String propertyName, String javaCode) {
		properties.put(propertyName, javaCode);
	}

	public List<String> getPropertyNames() {
		return new ArrayList<>(properties.keySet());
	}

	/**
	 * @param mode the ordinal of a {@link GenerationMode}
	 */
	public JavaResource getJavaResource(int mode) {
		return ModelWorkSupport.tryGetJavaResource(this, GenerationMode.values()[mode]);
	}

	@Override
	public int compareTo(OMAbstractModelElement other) {
		return Long.compare(id, other.id);
	}

	@Override
	public String toString() {
		return name;
	}
}
