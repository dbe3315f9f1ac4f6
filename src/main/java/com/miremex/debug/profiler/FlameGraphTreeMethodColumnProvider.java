package com.miremex.debug.profiler;

import com.miremex.ImageManager;
import com.miremex.debug.MireMexDebugPlugin;

import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class FlameGraphTreeMethodColumnProvider extends ColumnLabelProvider {

	/**
	 * Created once when the class loads and shared by all instances.
	 */
	private static final ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();
	private static final Image libraryNodeImage = imageManager.findImage("icons/obj16/MireMexProject_obj.gif").createImage();
	private static final Image classImage = JavaPluginImages.DESC_OBJS_CLASS.createImage();
	private static final Image cFileImage = JavaPluginImages.DESC_OBJS_CFILE.createImage();

	@Override
	public String getText(Object element) {
		if(element == null) {
			return "";
		}
		FlameGraphNode node = (FlameGraphNode)element;
		// Frames were dropped between this node and its tree parent.
		if(node.showSkipLabel()) {
			return String.format("... -> %s", node.getName());
		}
		return node.getName();
	}
	
	@Override
	public Color getForeground(Object element) {
		// Display.getCurrent() is null off the UI thread. Order matters: external, then MireMex,
		// then other non-model frames. Model frames get null, the default color.
		Display display = Display.getCurrent();
		FlameGraphNode node = (FlameGraphNode)element;
		if(node.isExternalNode()) {
			return display.getSystemColor(SWT.COLOR_GRAY);
		}
		else if(node.isLibraryNode()) {
			return display.getSystemColor(SWT.COLOR_DARK_GREEN);
		}
		else if(!node.isModelNode()) {
			return display.getSystemColor(SWT.COLOR_DARK_GRAY);
		}
		return null;
	}
	
	@Override
	public Image getImage(Object element) {
		FlameGraphNode node = (FlameGraphNode)element;
		// MireMex frames are checked first. The root counts as a model node and gets the class
		// icon.
		if(node.isLibraryNode()) {
			return libraryNodeImage;
		}
		if(!node.isModelNode()) {
			return cFileImage;
		}
		return classImage;
	}
}
