/*
 * Stand-in for the MireMex core (com.miremex.core): a place in generated code that belongs to a
 * model element.
 */
package com.miremex.codegen.markup;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

public interface ICodePlace {

	OMAbstractModelElement getElement();
}
