/*
 * Stand-in for the MireMex core (com.miremex.core): an element with child elements.
 */
package com.miremex.objectmodel.elements;

import java.util.List;

public interface IReadContainer {

	List<OMAbstractModelElement> getChildren();
}
