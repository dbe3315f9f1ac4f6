/*
 * Shows the breakpoints held by the debug manager's breakpoint manager in a multi-select viewer,
 * with four actions offered in both the toolbar and a context menu. The actions get their ids,
 * labels and icons in init, which runs before createPartControl builds the viewer, registers the
 * actions as its selection listeners and subscribes the view to breakpoint and workspace events.
 * Every event handler ends in refreshAndSelect, which schedules a UI-thread job to refresh the
 * viewer and set a selection. dispose undoes the registrations made in createPartControl.
 */
package com.miremex.debug.view;

import com.miremex.ImageManager;
import com.miremex.debug.MireMexDebugPlugin;
import com.miremex.debug.DebugManager;
import com.miremex.debug.action.EditBreakpointAction;
import com.miremex.debug.action.RemoveBreakpointAction;
import com.miremex.debug.action.ShowBreakPointInProperties;
import com.miremex.debug.action.ShowBreakpointAction;
import com.miremex.debug.breakpoints.IBreakpointListener;
import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.ui.DebugMessages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class BreakpointsView extends ViewPart
		implements IBreakpointListener, PropertyChangeListener {

	public static final String ID = "com.miremex.debug.view.BreakpointsView";

	/**
	 * Stays null until createPartControl runs; only getCurrentSelection checks for that, so the
	 * other methods expect the control to exist.
	 */
	private BreakpointsViewer viewer = null;



	/**
	 * One instance of each action backs both the toolbar and the popup menu, so an enabled state
	 * set by a selection change shows in both places.
	 */
	private final EditBreakpointAction editAction = new EditBreakpointAction();
	private final RemoveBreakpointAction removeAction = new RemoveBreakpointAction();
	private final ShowBreakpointAction showAction = new ShowBreakpointAction();
	private final ShowBreakPointInProperties showPropertiesAction =new ShowBreakPointInProperties();

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// Runs before createPartControl, so the actions already have ids, text and images when
		// fillToolBar and the popup menu add them.
		initActions();
	}

	private void initActions() {

		ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();

		editAction.setId("com.miremex.debug.action.EditBreakpointAction");
		editAction.setText(DebugMessages.editBreakpoint);
		editAction.setImageDescriptor(imageManager.findImage("icons/etool16/BreakpointEdit_co.gif"));
		editAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/BreakpointEdit_co.gif"));
		// Every action starts disabled; any later change comes while it listens to the viewer's
		// selection, from createPartControl on.
		editAction.setEnabled(false);

		removeAction.setId("com.miremex.debug.action.RemoveBreakpointAction");
		removeAction.setText(DebugMessages.removeBreakpoint);
		removeAction.setImageDescriptor(imageManager.findImage("icons/etool16/Remove_co.gif"));
		removeAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/Remove_co.gif"));
		removeAction.setEnabled(false);

		showAction.setId("com.miremex.debug.action.ShowBreakpointAction");
		showAction.setText(DebugMessages.showBreakpoint);
		showAction.setImageDescriptor(imageManager.findImage("icons/etool16/Goto_co.gif"));
		showAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/Goto_co.gif"));
		showAction.setEnabled(false);

        showPropertiesAction.setId("com.miremex.debug.action.ShowBreakpointInProperties");
        showPropertiesAction.setText(DebugMessages.showBreakpointInProperties);
        // Reuses the same Goto icons as showAction.
        showPropertiesAction.setImageDescriptor(imageManager.findImage("icons/etool16/Goto_co.gif"));
        showPropertiesAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/Goto_co.gif"));
        showPropertiesAction.setEnabled(false);
    }



	/**
	 * Holds the inner composite built below, not the composite the workbench passes in; the help
	 * context is attached to it.
	 */
	private Composite parent;
	@Override
	public void createPartControl(Composite parent) {

		// A zero-margin, zero-spacing, one-column grid with FILL_BOTH layout data lets the viewer
		// fill the whole view.
		this.parent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.numColumns = 1;
		this.parent.setLayout(layout);


		viewer = new BreakpointsViewer(this.parent, SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.MULTI);
		GridData data = new GridData(GridData.FILL_BOTH);
		viewer.getControl().setLayoutData(data);

        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent t) {
                // The properties action runs only when it is enabled, so a double-click that
                // leaves it disabled does nothing.
                if(showPropertiesAction.isEnabled()) {
                    showPropertiesAction.run();
                }
            }
        });

		viewer.setContentProvider(new BreakpointsViewContentProvider());
		viewer.setLabelProvider(new DecoratingLabelProvider(
				new BreakpointsViewLabelProvider(),PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
		viewer.setSorter(new BreakpointsViewSorter());

		// The breakpoint manager is the input, and the content provider turns it into the list of
		// breakpoints shown at top level.
		viewer.setInput(DebugManager.getInstance().getBreakpointManager());
		// Registered after the input is set; from here on each breakpoint event schedules a
		// refresh.
		DebugManager.getInstance().getBreakpointManager().addBreakpointListener(this);

		viewer.addSelectionChangedListener(editAction);
		viewer.addSelectionChangedListener(removeAction);
		viewer.addSelectionChangedListener(showAction);
		viewer.addSelectionChangedListener(showPropertiesAction);

		MenuManager popupMenu = new MenuManager();
		popupMenu.add(showAction);
        popupMenu.add(showPropertiesAction);
		popupMenu.add(new Separator());
		popupMenu.add(editAction);
		popupMenu.add(removeAction);

		viewer.getControl().setMenu(popupMenu.createContextMenu(viewer.getControl()));

		// Workspace property changes arrive in propertyChange.
		MireMexWorkspace.getWorkspace().addPropertyChangeListener(this);

		fillToolBar();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				this.parent,
				"com.miremex.core.BreakpointsView");
	}



	private void fillToolBar() {
		IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
		manager.add(showAction);
        manager.add(showPropertiesAction);
		manager.add(new Separator());
		manager.add(editAction);
		manager.add(removeAction);

	}

	@Override
	public void dispose() {
		// Expects createPartControl to have run, since viewer is used here without a null check.
		MireMexWorkspace.getWorkspace().removePropertyChangeListener(this);
		DebugManager.getInstance().getBreakpointManager().removeBreakpointListener(this);
		viewer.removeSelectionChangedListener(editAction);
		viewer.removeSelectionChangedListener(removeAction);
		viewer.removeSelectionChangedListener(showAction);
        viewer.removeSelectionChangedListener(showPropertiesAction);
		super.dispose();
	}

	@Override
	public void setFocus() {
		if (!viewer.getControl().isDisposed())
			viewer.getControl().setFocus();
	}

	/**
	 * Returns the first element of a structured selection, or null when the viewer is absent or
	 * disposed, the selection is empty, or it is not structured.
	 */
	public Object getCurrentSelection() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			ISelection selection = viewer.getSelection();
			if (selection instanceof IStructuredSelection)
				return ((IStructuredSelection)selection).getFirstElement();
		}
		return null;
	}

	private void refreshAndSelect(final StoredBreakpoint breakpoint) {
		// The refresh runs as a job on the UI thread, so listener callbacks can call this from any
		// thread without touching widgets directly.
		WorkbenchJob updateJob = new WorkbenchJob(DebugMessages.refreshBreakpointsView) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The job runs later than it is scheduled, and the view may be closed by then, so
				// a disposed control is skipped.
				if (!viewer.getControl().isDisposed()) {
					viewer.refresh();
					// A null breakpoint re-applies the selection that existed before the refresh;
					// otherwise the given breakpoint becomes the sole selection.
					ISelection newSelection = breakpoint != null ? new StructuredSelection(breakpoint) : viewer.getSelection();
					viewer.setSelection(newSelection);
				}
				return Status.OK_STATUS;
			}
		};
		// A system job does not show in the progress UI.
		updateJob.setSystem(true);
		updateJob.schedule();
	}

	@Override
	public void breakpointsAdded(StoredBreakpoint[] breakpoints) {
		// Selects the last breakpoint in the batch, e.g. adding [a, b, c] refreshes and selects c;
		// an empty array leaves the view untouched.
		if (breakpoints.length > 0) {
			refreshAndSelect(breakpoints[breakpoints.length - 1]);
		}
	}

	@Override
	public void breakpointsChanged(StoredBreakpoint[] breakpoints) {
		// Selects the first changed breakpoint; a null or empty array still refreshes but keeps
		// the current selection.
		if (breakpoints != null && breakpoints.length > 0) {
			refreshAndSelect(breakpoints[0]);
		} else {
			refreshAndSelect(null);
		}

	}

	@Override
	public void breakpointsRemoved(StoredBreakpoint[] breakpoints) {
		// Removed breakpoints cannot be selected, so a non-empty batch refreshes and keeps
		// whatever selection remains.
		if (breakpoints.length > 0) {
			refreshAndSelect(null);
		}
	}

	@Override
	public void breakpointsBatchBoundStateChanged() {
		refreshAndSelect(null);
	}

	/**
	 * Only an exact match on this property name triggers a refresh; every other workspace property
	 * change is ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// handle Java resource disposal events
		if (evt.getPropertyName().equals("Java Resource Disposed"))
			refreshAndSelect(null);
	}



}
