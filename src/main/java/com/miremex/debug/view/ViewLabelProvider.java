/*
 * Base label provider that loads each named icon through the plugin's image manager only once and
 * frees them all when disposed.
 */
package com.miremex.debug.view;

import com.miremex.ImageManager;
import com.miremex.debug.MireMexDebugPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ViewLabelProvider extends LabelProvider {

	private final ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();
	private final Map<String, Image> imageCache = new HashMap<String, Image>();

	/**
	 * The first call for a name creates the Image, and later calls return that same instance. The
	 * cache owns it, so callers must not dispose it.
	 */
	protected Image getImage (String name) {
		Image image = this.imageCache.get(name);
		if ( image == null ) {
			ImageDescriptor d = imageManager.findImage(name);
			image = d.createImage();
			this.imageCache.put(name, image);
		}
		return image;
	}

	@Override
	public void dispose() {
		super.dispose();
		for ( Image image : this.imageCache.values() ) {
			// Skips images already disposed elsewhere, so each one is disposed at most once.
			if ( !image.isDisposed() ) {
				image.dispose();
			}
		}
	}

}
