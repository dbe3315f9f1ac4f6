/*
 * Supplies the ruler icon for marker annotations in an editor. A marker registered as a breakpoint
 * with the debug platform gets the debug model presentation's image. Any other simple marker
 * annotation gets a fixed breakpoint icon, cached by path. The two descriptor methods return null,
 * which leaves getManagedImage as the only source of an image.
 */
package com.miremex.debug.ui;

import com.miremex.ImageManager;
import com.miremex.debug.MireMexDebugPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

public class BreakpointImageProvider implements IAnnotationImageProvider {

	public ImageDescriptor getImageDescriptor(String imageDescriptorId) {
		return null;
	}

	public String getImageDescriptorId(Annotation annotation) {
		return null;
	}

	/**
	 * The order of checks matters because MarkerAnnotation extends SimpleMarkerAnnotation. So a
	 * marker annotation whose marker is not a breakpoint falls through to the generic icon.
	 */
	public Image getManagedImage(Annotation annotation) {
		if (annotation instanceof MarkerAnnotation) {
			IMarker marker = ((MarkerAnnotation) annotation).getMarker();
			if (marker != null) {
				final IBreakpoint breakpoint = DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(marker);
				if (breakpoint != null) {
					return DebugUIPlugin.getModelPresentation().getImage(breakpoint);
				}
			}
		} 
		if (annotation instanceof SimpleMarkerAnnotation) {
			return getImage("icons/obj16/breakpoint_obj.gif");
		}
		return null;
	}
	private final ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();
	private final Map<String, Image> imageCache = new HashMap<String, Image>();
	/**
	 * The first call for a path creates the Image from the image manager's descriptor and stores
	 * it. Later calls with the same path return that same instance.
	 */
	protected Image getImage(String iconName){
		Image result = imageCache.get(iconName);
		if(result == null){
			result = imageManager.findImage(iconName).createImage();
			imageCache.put(iconName, result);
		}
		return result;
	}

}
