/*
 * An Eclipse view that lists the debug platform's watch expressions in a tree, above a read-only
 * pane showing the selected item's value. The tree's input is the platform expression manager.
 * Edit, remove and re-evaluate actions follow the tree selection, while add stays enabled. Changes
 * to the expressions and to the debug manager's current frame each schedule a UI job. That job
 * waits briefly for pending watch expressions, refreshes the tree, may select a new expression,
 * and rewrites the value pane through formatValue. formatValue calls toString inside the debugged
 * program for objects and caps the text at 2000 characters.
 */
package com.miremex.debug.view;

import com.miremex.ImageManager;
import com.miremex.debug.MireMexDebugPlugin;
import com.miremex.debug.DebugManager;
import com.miremex.debug.ICurrentFrameListener;
import com.miremex.debug.action.AddWatchExpressionAction;
import com.miremex.debug.action.EditWatchExpressionAction;
import com.miremex.debug.action.ReevaluateWatchExpressionAction;
import com.miremex.debug.action.RemoveWatchExpressionAction;
import com.miremex.ui.DebugMessages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionsListener;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class ExpressionsView extends ViewPart implements ICurrentFrameListener, IExpressionsListener, ISelectionChangedListener {

	public static final String ID = "com.miremex.debug.view.ExpressionsView"; //$NON-NLS-1$

	private TreeViewer treeViewer = null;
	private SourceViewer sourceViewer = null;
	private IDocument document = null;
	private final AddWatchExpressionAction addAction = new AddWatchExpressionAction();
	private final EditWatchExpressionAction editAction = new EditWatchExpressionAction();
	private final RemoveWatchExpressionAction removeAction = new RemoveWatchExpressionAction();
	private final ReevaluateWatchExpressionAction reevaluateAction = new ReevaluateWatchExpressionAction(this);
	/**
	 * The last frame reported by the debug manager. formatValue uses its thread to run toString on
	 * object values.
	 */
	private IJavaStackFrame currentFrame = null;
	private Composite container;

	/**
	 * Actions are configured here, before createPartControl, so the menu and toolbar receive them
	 * already carrying ids, labels, icons and initial enabled states.
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		initActions();
	}
	/**
	 * Only add starts enabled. Edit, remove and re-evaluate start disabled and are registered as
	 * selection listeners on the tree in createPartControl.
	 */
	private void initActions(){
		ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();

		addAction.setId("com.miremex.debug.action.AddWatchExpressionAction");
		addAction.setText(DebugMessages.addWatchExpression);
		addAction.setImageDescriptor(imageManager.findImage("icons/etool16/AddExpression_co.gif"));
		addAction.setEnabled(true);

		editAction.setId("com.miremex.debug.action.EditWatchExpressionAction");
		editAction.setText(DebugMessages.editWatchExpression);
		editAction.setImageDescriptor(imageManager.findImage("icons/etool16/EditExpression_co.gif"));
		editAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/EditExpression_co.gif"));
		editAction.setEnabled(false);

		removeAction.setId("com.miremex.debug.action.RemoveWatchExpressionAction");
		removeAction.setText(DebugMessages.removeWatchExpression);
		removeAction.setImageDescriptor(imageManager.findImage("icons/etool16/Remove_co.gif"));
		removeAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/Remove_co.gif"));
		removeAction.setEnabled(false);

		reevaluateAction.setId("com.miremex.debug.action.ReevaluateWatchExpressionAction");
		reevaluateAction.setText(DebugMessages.reevaluateWatchExpression);
		reevaluateAction.setImageDescriptor(imageManager.findImage("icons/etool16/ReevaluateExpression_co.gif"));
		reevaluateAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/ReevaluateExpression_co.gif"));
		reevaluateAction.setEnabled(false);
	}
	/**
	 * Builds a margin-free single-column grid holding a vertical sash, with the tree on top and
	 * the value pane below. The weights 10 and 2 split the height about 83% to 17%. The current
	 * frame is pushed once at the end, which seeds currentFrame and schedules the first refresh
	 * without waiting for a frame change.
	 */
	public void createPartControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout outerLayout = new GridLayout();
		outerLayout.marginHeight = 0;
		outerLayout.marginWidth = 0;
		outerLayout.verticalSpacing = 0;
		outerLayout.numColumns = 1;
		container.setLayout(outerLayout);

		final SashForm sashForm = new SashForm(container, SWT.NONE);
		sashForm.setOrientation(SWT.VERTICAL);
		GridData sashGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		sashForm.setLayoutData(sashGridData);

		treeViewer = new TreeViewer(sashForm, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		treeViewer.getControl().setLayoutData(treeGridData);
		// A double-click runs edit only while the current selection has it enabled.
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				if (editAction.isEnabled()) {
					editAction.run();
				}
			}
		});
		treeViewer.setContentProvider(new ExpressionsViewContentProvider());
		treeViewer.setLabelProvider(new DecoratingLabelProvider(new ExpressionsViewLabelProvider(), PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
		// The input is the expression manager itself; the content provider turns it into the list
		// of expressions.
		treeViewer.setInput(DebugPlugin.getDefault().getExpressionManager());
		treeViewer.addSelectionChangedListener(editAction);
		treeViewer.addSelectionChangedListener(removeAction);
		treeViewer.addSelectionChangedListener(reevaluateAction);
		treeViewer.addSelectionChangedListener(this);

		MenuManager menuMgr = new MenuManager();
		menuMgr.add(editAction);
		menuMgr.add(reevaluateAction);
		menuMgr.add(new Separator());
		menuMgr.add(addAction);
		menuMgr.add(removeAction);
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);

		// Has no vertical ruler, cannot be edited, and uses the font the debug UI registers for
		// its detail pane.
		sourceViewer = new SourceViewer(sashForm, null, SWT.H_SCROLL | SWT.V_SCROLL);
		sourceViewer.setDocument(getDocument());
		sourceViewer.getTextWidget().setFont(JFaceResources.getFont("org.eclipse.debug.ui.DetailPaneFont"));
		sourceViewer.setEditable(false);
		sourceViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		sashForm.setWeights(new int[] { 10, 2 });

		DebugPlugin.getDefault().getExpressionManager().addExpressionListener(this);

		populateToolBar();

		DebugManager.getInstance().addCurrentFrameListener(this);
		this.currentFrameChanged(DebugManager.getInstance().getCurrentFrame());
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(container, "com.miremex.core.ExpressionsView");
	}

	/**
	 * Created on first use, so the source viewer and updateValue share one document.
	 */
	private IDocument getDocument() {
		if (document == null) {
			document = new Document();
		}
		return document;
	}

	private void populateToolBar() {
		IToolBarManager toolBar = this.getViewSite().getActionBars().getToolBarManager();

		toolBar.add(editAction);
		toolBar.add(reevaluateAction);
		toolBar.add(new Separator());
		toolBar.add(addAction);
		toolBar.add(removeAction);
	}

	/**
	 * Unregisters from the two long-lived managers so they stop calling into this view once it is
	 * gone.
	 */
	@Override
	public void dispose() {
		DebugManager.getInstance().removeCurrentFrameListener(this);
		DebugPlugin.getDefault().getExpressionManager().removeExpressionListener(this);
		treeViewer.removeSelectionChangedListener(editAction);
		treeViewer.removeSelectionChangedListener(removeAction);
		treeViewer.removeSelectionChangedListener(reevaluateAction);
		super.dispose();
	}

	@Override
	public void setFocus() {
		if (!treeViewer.getControl().isDisposed()) {
			treeViewer.getControl().setFocus();
		}
	}

	/**
	 * Returns null when the tree is missing or disposed, or when the selection holds zero or
	 * several items. In that case updateValue clears the value pane.
	 */
	private Object getSelectedElement() {
		if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
			ISelection ss = treeViewer.getSelection();
			if (ss instanceof IStructuredSelection) {
				IStructuredSelection selection = (IStructuredSelection) ss;
				int size = selection.size();
				if (size == 1) {
					return selection.getFirstElement();
				}
			}
		}
		return null;
	}

	/**
	 * After the refresh, the last added expression is selected; for example, adding a and b
	 * selects b. An empty array selects nothing.
	 */
	public void expressionsAdded(IExpression[] expressions) {
		scheduleRefresh(expressions, expressions.length > 0 ? (expressions[expressions.length - 1]) : null);
	}

	public void expressionsChanged(IExpression[] expressions) {
		scheduleRefresh(expressions, null);
	}

	/**
	 * Passing null skips the wait for pending evaluations and only refreshes.
	 */
	public void expressionsRemoved(IExpression[] expressions) {
		scheduleRefresh(null, null);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		updateValue();
	}

	/**
	 * Shows the selected watch expression's current value, or a selected variable or value.
	 * Anything else, including no selection, sets the pane to an empty string.
	 */
	public void updateValue() {
		String viewText = "";
		Object selectedElement = getSelectedElement();
		if (selectedElement instanceof IWatchExpression) {
			selectedElement = ((IWatchExpression) selectedElement).getValue();
		}
		viewText = formatValue(selectedElement);
		getDocument().set(viewText);
	}

	@Override
	public void currentFrameChanged(IJavaStackFrame frame) {
		currentFrame = frame;
		scheduleRefresh(DebugPlugin.getDefault().getExpressionManager().getExpressions(), null);
	}

	/**
	 * Builds a system job at decoration priority, so it is hidden from progress reporting and runs
	 * on the UI thread. With expressions given, it polls while any watch expression among them is
	 * pending. It then refreshes the tree, selects `selected` if it is non-null, and updates the
	 * value pane.
	 */
	private void scheduleRefresh(final IExpression[] expressions, final IExpression selected) {
		WorkbenchJob job = new WorkbenchJob(DebugMessages.updateExpressionsJob) {

			private boolean hasPendingExpressions(IExpression[] expressions) {
				for (IExpression e : expressions) {
					if (e instanceof IWatchExpression) {
						IWatchExpression w = (IWatchExpression) e;
						if (w.isPending()) {
							return true;
						}
					}
				}
				return false;
			}

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (expressions != null) {
					try {
						int halts = 0;
						// Polls at most 30 times at 100 ms, so the refresh waits about 3 seconds
						// at most, even if an expression stays pending. An interrupt ends the wait
						// early.
						while (hasPendingExpressions(expressions) && halts < 30) {
							Thread.sleep(100);
							halts++;
						}
					} catch (InterruptedException e) {
					}
				}
				// The view may have been disposed between scheduling and running, so the tree is
				// checked first.
				if (!treeViewer.getControl().isDisposed()) {
					treeViewer.refresh();
					if (selected != null) {
						treeViewer.setSelection(new StructuredSelection(selected));
					}
				}
				updateValue();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.setPriority(Job.DECORATE);
		job.schedule();
	}

	/**
	 * A variable is resolved to its value and a value is taken as is; any other input gives an
	 * empty string. Arrays print as their elements' value strings inside brackets, objects print
	 * through a remote toString call, and other values use their own value string. A debug
	 * exception is printed and leaves whatever text was built so far.
	 */
	private String formatValue(Object value) {
		String viewText = "";
		try {
			IValue val;
			if (value instanceof IVariable) {
				val = ((IVariable) value).getValue();
			} else if (value instanceof IValue) {
				val = (IValue) value;
			} else {
				return viewText;
			}
			if (val instanceof IJavaArray) {
				IJavaArray arr = (IJavaArray) val;
				IJavaValue[] values = arr.getValues();
				if (values.length != 0) {
					// The capacity is the larger of 2000 and three characters per element; for
					// example, 1000 elements reserve 3000.
					StringBuilder sb = new StringBuilder(Math.max(2000, (values.length * 3)));
					sb.append("[");
					for (int i = 0; i < values.length; ++i) {
						sb.append(values[i].getValueString());
						if (i < values.length - 1) {
							sb.append(", ");
						} else if (i == values.length - 1) {
							sb.append("]");
						}
						// Appending stops once the text passes 2000 characters, which can leave
						// the closing bracket off. For example, a length of 2005 stops the loop,
						// and the cap below cuts the text to 1997 characters plus "...".
						if (sb.length() > 2000) {
							break;
						}
					}
					viewText = sb.toString();
				} else {
					viewText = "[]";
				}
			} else if (val instanceof IJavaObject) {
				IJavaObject obj = (IJavaObject) val;
				IJavaValue toStringValue = null;
				try {
					// Invokes toString with no arguments on the current frame's thread, using
					// normal rather than super dispatch. Any exception leaves toStringValue null,
					// so the text stays empty.
					toStringValue = obj.sendMessage("toString", "()Ljava/lang/String;", null, (IJavaThread) currentFrame.getThread(), false);
				} catch (Exception e) {
				}
				if (toStringValue != null) {
					viewText = toStringValue.getValueString();
				}
			} else {
				viewText = val.getValueString();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
		// Caps every result at 2000 characters: the first 1997 characters followed by "...".
		if (viewText.length() > 2000) {
			viewText = viewText.substring(0, 1997) + "...";
		}
		return viewText;
	}
}
