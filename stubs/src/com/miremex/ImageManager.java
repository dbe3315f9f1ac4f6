/*
 * Stand-in for the MireMex core (com.miremex.core): finds a bundle's images by their path inside the
 * bundle.
 */
package com.miremex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

public class ImageManager {

	private static final Map<Bundle, ImageManager> managers = new ConcurrentHashMap<>();

	private final Bundle bundle;

	private ImageManager(Bundle bundle) {
		this.bundle = bundle;
	}

	public static ImageManager getInstance(Bundle bundle) {
		return managers.computeIfAbsent(bundle, ImageManager::new);
	}

	/**
	 * A path that the bundle does not hold gives the missing-image descriptor.
	 */
	public ImageDescriptor findImage(String path) {
		return ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path(path)));
	}
}
