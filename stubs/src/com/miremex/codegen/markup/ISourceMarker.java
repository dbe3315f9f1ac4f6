/*
 * Stand-in for the MireMex core (com.miremex.core): where the code of an element's property stands
 * in a generated file.
 */
package com.miremex.codegen.markup;

import org.eclipse.jface.text.Position;

public interface ISourceMarker extends ICodePlace {

	/**
	 * The offset is that of the line break before the property's first line; the code follows it.
	 */
	Position getPosition();
}
