/*
 * Hands every label and image request to one Eclipse debug model presentation.
 */
package com.miremex.debug.view;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels and icons of launches, threads and stack frames, as the debug model presentation gives
 * them.
 */
public class DebugViewLabelProvider extends LabelProvider {

	/**
	 * One presentation per provider, created with it and released only in dispose.
	 */
	private final IDebugModelPresentation presentation = DebugUITools.newDebugModelPresentation();

	@Override
	public String getText(Object element) {
		return presentation.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return presentation.getImage(element);
	}

	@Override
	public void dispose() {
		// After dispose the presentation is gone, so the provider must not be asked for labels
		// again.
		presentation.dispose();
		super.dispose();
	}
}
