/*
 * Shows the first launch known to the Eclipse launch manager in a tree, with resume and step
 * actions on the toolbar. Filter changes, explicit refreshes and DebugManager's thread and
 * current-frame events all go through updateView, which picks the launch again and schedules a
 * UI-thread job that either replaces the input or refreshes it, then optionally selects. The
 * actions are initialised in init and disposed with the view, which also removes its DebugManager
 * listeners. Double-clicking a Java stack frame asks DebugManager to make it the current frame.
 */
package com.miremex.debug.view;

import com.miremex.ImageManager;
import com.miremex.debug.MireMexDebugPlugin;
import com.miremex.debug.DebugManager;
import com.miremex.debug.ICurrentFrameListener;
import com.miremex.debug.IThreadsListener;
import com.miremex.debug.action.ResumeAction;
import com.miremex.debug.action.StepIntoAction;
import com.miremex.debug.action.StepOverAction;
import com.miremex.debug.action.StepReturnAction;
import com.miremex.ui.DebugMessages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class DebugView extends ViewPart implements ICurrentFrameListener, IThreadsListener,
        IDoubleClickListener {

    public static final String ID = "com.miremex.debug.view.DebugView";

    private TreeViewer viewer = null;

    private ResumeAction resumeAction = new ResumeAction();
    private StepIntoAction stepIntoAction = new StepIntoAction();
    private StepOverAction stepOverAction = new StepOverAction();
    private StepReturnAction stepReturnAction = new StepReturnAction();

    /**
     * Only acts when the content provider is a DebugViewContentProvider, and needs
     * createPartControl to have created the viewer; the change then shows through a full refresh.
     */
    public void setFilterSystemThreads(boolean filter) {
        if (viewer.getContentProvider() instanceof DebugViewContentProvider) {
            ((DebugViewContentProvider)viewer.getContentProvider()).setFilterSystemThreads(filter);
            updateView(null);
        }
    }

    public void refresh() {
        updateView(null);
    }

    private void updateView(final ISelection selection) {
        // The launch is chosen on the calling thread; only index 0 is shown, and with no launches
        // the input becomes null.
        ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
        final ILaunch launch = launches.length > 0 ? launches[0] : null;

        WorkbenchJob updateJob = new WorkbenchJob("Update debug view") {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                // A different launch replaces the input, which rebuilds the tree and applies the
                // auto-expand level; the same launch only refreshes, so expanded nodes stay as
                // they are.
                if(launch != viewer.getInput()) {
                    viewer.setInput(launch);
                } else {
                    viewer.refresh();
                }
                // A null selection leaves the current selection alone; otherwise the selection is
                // set and revealed.
                if(selection != null) {
                    viewer.setSelection(selection, true);
                }
                return Status.OK_STATUS;
            }
        };
        updateJob.setSystem(true);
        updateJob.schedule();
    }

    @Override
    public void init(IViewSite site) throws PartInitException {
        super.init(site);
        initActions();
    }

    private void initActions() {
        ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();

        // Each action's init is called before it is configured, and its dispose is called in
        // disposeActions.
        resumeAction.init();
        resumeAction.setId("com.miremex.debug.action.ResumeAction");
        resumeAction.setText(DebugMessages.resume);
        resumeAction.setImageDescriptor(
                imageManager.findImage("icons/etool16/Resume_co.gif"));
        resumeAction.setDisabledImageDescriptor(
                imageManager.findImage("icons/dtool16/Resume_co.gif"));

        stepIntoAction.init();
        stepIntoAction.setId("com.miremex.debug.action.StepIntoAction");
        stepIntoAction.setText(DebugMessages.stepInto);
        stepIntoAction.setImageDescriptor(
                imageManager.findImage("icons/etool16/StepInto_co.gif"));
        stepIntoAction.setDisabledImageDescriptor(
                imageManager.findImage("icons/dtool16/StepInto_co.gif"));

        stepOverAction.init();
        stepOverAction.setId("com.miremex.debug.action.StepOverAction");
        stepOverAction.setText(DebugMessages.stepOver);
        stepOverAction.setImageDescriptor(
                imageManager.findImage("icons/etool16/StepOver_co.gif"));
        stepOverAction.setDisabledImageDescriptor(
                imageManager.findImage("icons/dtool16/StepOver_co.gif"));

        stepReturnAction.init();
        stepReturnAction.setId("com.miremex.debug.action.StepReturnAction");
        stepReturnAction.setText(DebugMessages.stepReturn);
        stepReturnAction.setImageDescriptor(
                imageManager.findImage("icons/etool16/StepReturn_co.gif"));
        stepReturnAction.setDisabledImageDescriptor(
                imageManager.findImage("icons/dtool16/StepReturn_co.gif"));
    }

    @Override
    public void dispose() {
        DebugManager.getInstance().removeThreadsListener(this);
        DebugManager.getInstance().removeCurrentFrameListener(this);
        // Actions are disposed after the listeners are removed and before the part itself.
        disposeActions();
        super.dispose();
    }

    private void disposeActions() {
        resumeAction.dispose();
        stepIntoAction.dispose();
        stepOverAction.dispose();
        stepReturnAction.dispose();
    }

    private Composite parent;
    @Override
    public void createPartControl(Composite parent) {
        this.parent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.numColumns = 1;
        this.parent.setLayout(layout);

        viewer = new TreeViewer(this.parent, SWT.V_SCROLL
                | SWT.H_SCROLL);
        GridData data = new GridData(GridData.FILL_BOTH);
        viewer.getControl().setLayoutData(data);
        viewer.addDoubleClickListener(this);

        viewer.setContentProvider(new DebugViewContentProvider());
        viewer.setLabelProvider(new DecoratingLabelProvider(
                new DebugViewLabelProvider(),PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
        // Three levels open automatically each time a new launch is set as the input.
        viewer.setAutoExpandLevel(3);

        // Publishes this viewer's selection to the workbench, so other parts can follow the
        // selected element.
        getSite().setSelectionProvider(viewer);

        fillToolBar();

        // The tree is filled once before the DebugManager listeners are added, so it is not empty
        // until the first debug event.
        updateView(null);

        DebugManager.getInstance().addCurrentFrameListener(this);
        DebugManager.getInstance().addThreadsListener(this);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(
                this.parent,
                "com.miremex.core.DebugView");
    }

    private void fillToolBar() {
        IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();

        manager.add(resumeAction);
        manager.add(new Separator());
        manager.add(stepIntoAction);
        manager.add(stepOverAction);
        manager.add(stepReturnAction);
    }

    @Override
    public void setFocus() {
        if (!viewer.getControl().isDisposed())
            viewer.getControl().setFocus();
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        // Uses the first selected element; a frame is handled even within a multi-selection, while
        // any other element is toggled only when it is the sole selection.
        if (event.getSelection() instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Object element = selection.getFirstElement();
            if (element instanceof IJavaStackFrame) {
                IJavaStackFrame frame = (IJavaStackFrame) element;
                // A frame becomes current only when the Java editor registry allows lookup for it;
                // otherwise the double-click has no effect.
                if (DebugManager.getInstance().getJavaEditorRegistry().isLookupEnabled(frame))
                    DebugManager.getInstance().setCurrentFrame(frame);
            } else if (selection.size() == 1) {
                // toggle one level of the double-clicked node
                if (viewer.getExpandedState(element))
                    viewer.collapseToLevel(element, 1);
                else
                    viewer.expandToLevel(element, 1);
            }
        }
    }

    @Override
    public void currentFrameChanged(IJavaStackFrame frame) {
        // A null frame clears the selection through the EMPTY selection instead of leaving the old
        // frame selected.
        updateView(frame != null ? new StructuredSelection(frame) : StructuredSelection.EMPTY);
    }

    @Override
    public void threadReleased() {
        // Thread events refresh the tree but leave the selection to the current-frame event.
        updateView(null);
    }

    @Override
    public void threadSuspended() {
        updateView(null);
    }

}
