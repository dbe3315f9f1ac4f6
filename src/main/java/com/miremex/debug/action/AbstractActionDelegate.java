/*
 * Makes one JFace Action usable as a workbench action delegate by keeping the IAction proxy it
 * receives in step with its own enabled state. Both proxy-run entry points route into the single
 * abstract run(). Subclasses put setup in the no-arg init(), which both the window and proxy init
 * overloads call, but not the view overload.
 */
package com.miremex.debug.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class AbstractActionDelegate extends Action implements
		IActionDelegate2,
		IViewActionDelegate, IWorkbenchWindowActionDelegate {
	
	/**
	 * Proxy handed in by init(IAction); it stays null until then.
	 */
	private IAction action;
	
	public void init(IViewPart view) {
	}

	public void init(IWorkbenchWindow window) {
		init();
	}

	public void init(IAction action) {
		this.action = action;
		// Copies the current state onto the proxy before init() runs, so a subclass init that
		// calls setEnabled reaches the proxy too.
		this.action.setEnabled(isEnabled());
		
		init();
	}
	
	public void init() {
	}

	public void dispose() {
	}
	
	public abstract void run();

	public void run(IAction action) {
		run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void runWithEvent(IAction action, Event event) {
		run();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Calls made before init(IAction) change only this Action.
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

}
