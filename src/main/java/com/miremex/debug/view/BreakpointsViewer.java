/*
 * A TreeViewer that adds nothing of its own: the parent and SWT style go straight to TreeViewer.
 */
package com.miremex.debug.view;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The tree of the Breakpoints view.
 */
public class BreakpointsViewer extends TreeViewer {

	public BreakpointsViewer(Composite parent, int style) {
		super(parent, style);
	}
}
