/*
 * Suspends the one selected element that can be suspended, acting both as a selection-driven JFace
 * action and as a workbench action delegate. Selection reaches it through either selectionChanged
 * overload, and its stored item is what run() later suspends. Enabled changes are mirrored onto
 * the proxy IAction as in the delegate base class.
 */
package com.miremex.debug.action;

import com.miremex.debug.DebugManager;
import com.miremex.debug.ICurrentFrameListener;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class SuspendAction extends SingleSelectionAction<ISuspendResume> implements IActionDelegate2, IViewActionDelegate, IWorkbenchWindowActionDelegate {

	private IAction action;

	public SuspendAction() {
		super(ISuspendResume.class);
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void init(IViewPart view) {
	}

	@Override
	public void init(IAction action) {
		this.action = action;
		// Pushes the state this action already holds onto the proxy as soon as it is attached.
		this.action.setEnabled(isEnabled());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

	@Override
	public void run(IAction action) {
		run();
	}

	@Override
	public void runWithEvent(IAction action, Event event) {
		run();
	}

	@Override
	public void dispose() {
		DebugManager.getInstance().removeCurrentFrameListener((ICurrentFrameListener) this);
	}

	@Override
	protected boolean isItemSupported(ISuspendResume component) {
		// Consulted by the selection check, so only a selection of exactly one element whose
		// canSuspend is true is stored.
		return component.canSuspend();
	}
	
	@Override
	protected void run(ISuspendResume component) {
		// Rechecked because the element's state may change between selection and click.
		if (component.canSuspend()) {
			try {
				component.suspend();
			} catch (DebugException e) {
				// A failed suspend is only printed; the action's enabled state is left as it was.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Stores the item for run() but ignores the result, so the enabled state is not changed on
		// this path.
		processSelection(selection);
	}
}
