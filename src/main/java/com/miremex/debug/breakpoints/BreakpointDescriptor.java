/*
 * Holds what a model line breakpoint shows in its label: the property name, a qualified type name,
 * a line, the file and the model element. The constructor sets each value once, and the class
 * never changes them afterwards.
 */
package com.miremex.debug.breakpoints;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import org.eclipse.core.resources.IResource;

class BreakpointDescriptor {

    private String name;
    private int line;
    private IResource resource;
    private OMAbstractModelElement element;
    private String propertyName;
    
    public BreakpointDescriptor(String propertyName, String name, Integer line, IResource resource, OMAbstractModelElement element) {
	super();
	this.propertyName = propertyName;
	this.name = name;
	// The Integer line is unboxed here, so passing a null line throws a NullPointerException.
	this.line = line;
	this.resource = resource;
	this.element = element;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getName() {
        return name;
    }

    public int getLine() {
        return line;
    }

    public IResource getResource() {
        return resource;
    }
    
    public String getElementName() {
	// Reads the name from the stored element on every call, so a null element throws here.
	return element.getName();
    }

    public OMAbstractModelElement getElement() {
        return element;
    }
}
