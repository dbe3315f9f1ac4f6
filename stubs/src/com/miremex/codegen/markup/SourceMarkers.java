/*
 * Stand-in for the MireMex core (com.miremex.core): the markers of a generated file.
 */
package com.miremex.codegen.markup;

import com.miremex.objectmodel.elements.OMAbstractModelElement;

import java.util.List;

public class SourceMarkers {

	private final List<SourceMarker> markers;

	SourceMarkers(List<SourceMarker> markers) {
		this.markers = markers;
	}

	/**
	 * @return the marker whose code holds the whole range, or null
	 */
	public ICodePlace find(int offset, int length) {
		for (SourceMarker marker : markers) {
			if (marker.getPosition().includes(offset) && marker.getPosition().includes(offset + length)) {
				return marker;
			}
		}
		return null;
	}

	public ISourceMarker find(OMAbstractModelElement element, String propertyName) {
		for (SourceMarker marker : markers) {
			if (marker.getElement() == element && marker.getPropertyName().equals(propertyName)) {
				return marker;
			}
		}
		return null;
	}
}
