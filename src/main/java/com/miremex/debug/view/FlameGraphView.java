/*
 * Shows CPU profiling results from Java Flight Recorder recordings as a filterable tree with a
 * method column and total and percent columns. Recordings arrive in two ways: the toolbar
 * ProfilingAction runs external start and stop commands against the running model process, and
 * handleDebugEvents reacts to debug events from an experiment. Both paths end in setData, which
 * converts the recording file to text lines on the UI thread, keeps them in graphData and deletes
 * the file. populateViewer parses those lines with the model's Java package and three show flags,
 * so the menu toggles re-parse graphData instead of reading the file again. Double-clicking a
 * model node opens the matching source line.
 */
package com.miremex.debug.view;

import com.miremex.ImageManager;
import com.miremex.actions.showin.ShowInJavaEditorAction;
import com.miremex.debug.MireMexDebugPlugin;
import com.miremex.debug.profiler.FlameGraphConverter;
import com.miremex.debug.profiler.FlameGraphNode;
import com.miremex.debug.profiler.FlameGraphParser;
import com.miremex.debug.profiler.FlameGraphTreeContentProvider;
import com.miremex.debug.profiler.FlameGraphTreeMethodColumnProvider;
import com.miremex.debug.profiler.FlameGraphTreeValueColumnProvider;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.experiment.IExperiment;
import com.miremex.ui.DebugMessages;
import com.miremex.ui.ModelExecutor;
import com.miremex.ui.ModelExecutionListener;
import com.miremex.ui.ProfilerCommands;
import com.miremex.util.ErrorHandlingUtils;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

public class FlameGraphView extends ViewPart implements IDebugEventSetListener {

	public static final String ID = "com.miremex.debug.view.FlameGraphView";

	/**
	 * The three show flags are set only by the ToggleAction callbacks and read by populateViewer
	 * on each parse; all start false until the matching menu entry is checked.
	 */
	private boolean showLibraryMethods;
	private boolean showObfuscatedMethods;
	private boolean showExternalMethods;

	class OpenSourceListener implements IDoubleClickListener {

		@Override
		public void doubleClick(DoubleClickEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			final FlameGraphNode selectedNode = (FlameGraphNode) selection.getFirstElement();
			if (selectedNode.isModelNode()) {
				String name = selectedNode.getName();
				int line = 0;
				if (name.contains(":")) {
					String[] splitBy = name.split("\\:", 2);
					String lineStr = splitBy[1];
					int index = lineStr.indexOf("'");
					if (index > 0) {
						lineStr = lineStr.substring(0, index);
					}
					line = Integer.parseInt(lineStr);
					name = splitBy[0];
				}
				// Limit 3 keeps any further dots inside the last part; the name needs at least
				// three dot-separated parts for split[2] to exist.
				String[] split = name.split("\\.", 3);
				ShowInJavaEditorAction.openJavaEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), model, split[1], split[2], line - 1);
			}
		}
	}

	/**
	 * Lets the filter text match any column, not only the first. A node matches when the label
	 * text of at least one column matches the pattern, and each column's label provider is cast to
	 * ColumnLabelProvider to read that text.
	 */
	class NodeFilter extends PatternFilter {

		@Override
		protected boolean isLeafMatch(Viewer viewer, Object element) {
			TreeViewer tree = (TreeViewer) viewer;
			int columnCount = tree.getTree().getColumnCount();
			boolean result = false;
			for (int i = 0; i < columnCount; i++) {
				ColumnLabelProvider p = (ColumnLabelProvider) tree.getLabelProvider(i);
				String text = p.getText(element);
				result |= wordMatches(text);
			}
			return result;
		}
	};

	/**
	 * Menu check box whose callback stores the new checked state in one of the show flags. run
	 * then re-parses the kept graphData, so the tree reflects the flag at once. An exception from
	 * the callback is rethrown unchecked and skips the refresh.
	 */
	class ToggleAction extends Action {

		private Consumer<Boolean> callback;

		public ToggleAction(Consumer<Boolean> callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				this.callback.accept(isChecked());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			refreshView();
		}

		@Override
		public int getStyle() {
			return AS_CHECK_BOX;
		}

	}

	/**
	 * Toolbar check box that starts and stops a recording in the running model process. It listens
	 * to the model executor: start checks and enables it only when profiling is enabled for the
	 * run, and stop disables it, so it can be pressed only between those two events.
	 */
	class ProfilingAction extends Action implements ModelExecutionListener {

		private ModelExecutor executor;

		public ProfilingAction() {
			initExecutor();
		}

		private void initExecutor() {
			executor = MireMexWorkspace.getGlobalContext().getModelExecutor();
			executor.addListener(this);
			setEnabled(false);
		}

		@Override
		public void run() {
			try {
				OMModel model = executor.getCurrentExperiment().getModel();
				String filePath = ProfilerCommands.getJfrFilePath(model.getName());
				String altFilePath = ProfilerCommands.getAlternativeFilePath(filePath);
				// checked: start a fresh recording; unchecked: stop it and show the result
				List<String> cmdList;
				if (!isChecked()) {
					cmdList = ProfilerCommands.createStopCommand(executor.getProcessId(), model.getName());
				} else {
					// Old output files are removed before starting, so a later stop cannot pick up
					// a previous recording.
					Files.deleteIfExists(Path.of(filePath));
					Files.deleteIfExists(Path.of(altFilePath));
					cmdList = ProfilerCommands.createStartCommand(executor.getProcessId(), model.getName());
				}
				ErrorHandlingUtils.log("JFR command: " + cmdList);
				Process proc = new ProcessBuilder(cmdList)
						.redirectError(Redirect.INHERIT)
						.redirectOutput(Redirect.INHERIT)
						.start();
				// Blocks the thread running the action until the command exits, so the stop
				// command has finished before the files are checked below.
				proc.waitFor();
				if (!isChecked()) {
					// The alternative path is preferred when it exists. Otherwise the primary path
					// is passed, and if that file is also missing, setData shows an empty tree
					// while the model runs.
					if (Files.exists(Path.of(altFilePath))) {
						setData(altFilePath, model);
					} else {
						setData(filePath, model);
					}
				} else {
					// After a start, null makes setData skip file loading and show an empty tree
					// while the model is running.
					setData(null, model);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so code further up the stack can see it; other
				// exceptions are only logged and leave the check state as clicked.
				Thread.currentThread().interrupt();
			}
			catch (Exception e) {
				ErrorHandlingUtils.log(e);
			}
		}

		@Override
		public int getStyle() {
			return AS_CHECK_BOX;
		}

		@Override
		public void start(IExperiment experiment) {
			if (executor.isProfilingEnabled()) {
				setChecked(true);
				setEnabled(true);
			}
		}

		@Override
		public void stop(IExperiment experiment) {
			setEnabled(false);
		}
	}

	private TreeViewer viewer = null;
	private TreeViewer secondViewer = null;
	/**
	 * Converted lines of the last recording, kept so that toggling a flag can re-parse them after
	 * the file is deleted. The value is null until the first recording arrives, and in that case
	 * refreshView only refreshes.
	 */
	private List<String> graphData;
	private List<String> pendingData;
	/**
	 * Model from the last setData call; it supplies the package name for parsing and is the model
	 * used when opening source.
	 */
	private OMModel model = null;

	private ToggleAction externalMethodsAction;
	private ToggleAction obfuscatedMethodsAction;
	private ToggleAction libraryMethodsAction;
	private ProfilingAction profilingAction;

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// From here until dispose, the view receives every debug event set.
		DebugPlugin.getDefault().addDebugEventListener(this);
		ImageManager imageManager = MireMexDebugPlugin.getDefault().getImageManager();
		// The actions are built here, before createPartControl, because addActions places them in
		// the toolbar and menu there.
		profilingAction = new ProfilingAction();
		profilingAction.setId("com.miremex.debug.action.StopStartProfilingAction");
		profilingAction.setText(DebugMessages.startStopProfiling);
		profilingAction.setImageDescriptor(imageManager.findImage("icons/etool16/Resume_co.gif"));
		profilingAction.setDisabledImageDescriptor(imageManager.findImage("icons/dtool16/Resume_co.gif"));
		profilingAction.setEnabled(false);
		libraryMethodsAction = new ToggleAction(libraryMethods -> showLibraryMethods = libraryMethods);
		libraryMethodsAction.setId("com.miremex.debug.action.ShowLibraryMethodsAction");
		libraryMethodsAction.setText(DebugMessages.showLibraryMethods);
		libraryMethodsAction.setEnabled(true);
		obfuscatedMethodsAction = new ToggleAction(obfuscatedMethods -> showObfuscatedMethods = obfuscatedMethods);
		obfuscatedMethodsAction.setId("com.miremex.debug.action.ShowObfuscatedMethodsAction");
		obfuscatedMethodsAction.setText(DebugMessages.showObfuscatedMethods);
		obfuscatedMethodsAction.setEnabled(true);
		externalMethodsAction = new ToggleAction(externalMethods -> showExternalMethods = externalMethods);
		externalMethodsAction.setId("com.miremex.debug.action.ShowExternalMethodsAction");
		externalMethodsAction.setText(DebugMessages.showExternalMethods);
		externalMethodsAction.setEnabled(true);
	}

	@Override
	public void createPartControl(Composite mainComposite) {
		// Shows the method, total and percent columns, with no row-count column.
		viewer = createViewer(mainComposite, true, false, false);
		addActions();
	}

	private static void configureLayout(final Composite comp) {
		// Focus moves to the composite whenever it is activated. The one-column grid has no
		// margins or spacing, so its child fills the whole area.
		comp.addListener(SWT.Activate, event -> comp.setFocus());
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.numColumns = 1;
		comp.setLayout(gridLayout);
	}

	private void addActions() {
		final IActionBars bars = getViewSite().getActionBars();
		bars.getToolBarManager().add(profilingAction);
		IMenuManager menuManager = bars.getMenuManager();
		menuManager.add(libraryMethodsAction);
		menuManager.add(obfuscatedMethodsAction);
		menuManager.add(externalMethodsAction);
	}

	/**
	 * Keeps the given column as wide as the tree's client area minus the widths of every column
	 * except the last, and never below minWidth. The adapter goes on the tree and on each column
	 * existing now, so resizing either one recomputes the width. For example, a client width of
	 * 600 with columns 200, 75 and 75 gives 600 - 275 = 325.
	 */
	public static void makeColumnAutoExpand(
			final Tree tree,
			final TreeViewerColumn column,
			final int minWidth
	) {
		ControlAdapter adapter = new ControlAdapter() {

			private boolean resizing;

			@Override
			public void controlResized(
					ControlEvent e
			) {
				// setWidth fires a resize on the column, which reaches this same adapter; the flag
				// stops that nested call from recomputing, and finally clears it even if setWidth
				// throws.
				if (resizing) {
					return;
				}
				if (column.getColumn().isDisposed()) {
					return;
				}
				resizing = true;
				try {
					TreeColumn[] currentColumns = tree.getColumns();
					if (currentColumns.length == 1) {
						column.getColumn().setWidth(Math.max(minWidth, tree.getClientArea().width));
						return;
					}
					int widthSum = 0;
					for (int i = 0; i < currentColumns.length - 1; i++) {
						widthSum += currentColumns[i].getWidth();
					}
					int newWidth = Math.max(minWidth, tree.getClientArea().width - widthSum);
					column.getColumn().setWidth(newWidth);
				} finally {
					resizing = false;
				}
			}
		};
		tree.addControlListener(adapter);

		for (TreeColumn c : tree.getColumns()) {
			c.addControlListener(adapter);
		}
	}

	private TreeViewer createViewer(
			Composite parent,
			boolean showValueColumns,
			boolean showSizeColumn,
			boolean displayRawBytes) {
		// FilteredTree adds a filter text box above the tree and applies NodeFilter to the nodes.
		FilteredTree filteredTree = new FilteredTree(parent, SWT.H_SCROLL | SWT.V_SCROLL, new NodeFilter(), true);
		TreeViewer viewer = filteredTree.getViewer();
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getControl().setLayoutData(gd);
		viewer.setContentProvider(new FlameGraphTreeContentProvider());
		viewer.getTree().setHeaderForeground(new Color(new RGB(0, 0, 0), 255));
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLinesVisible(true);
		viewer.addDoubleClickListener(new OpenSourceListener());
		final TreeViewerColumn column = new TreeViewerColumn(viewer, 4);
		column.getColumn().setText(DebugMessages.methodColumn);
		column.setLabelProvider(new FlameGraphTreeMethodColumnProvider());
		final int minMethodColumnWidth = 100;
		
		// the method column takes up the width left over by the other columns
		viewer.getTree().addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event event) {

				Tree tree = (Tree) event.widget;

				TreeColumn[] columns = tree.getColumns();
				int count = columns.length;

				if (count == 0) {
					return;
				}

				Rectangle area = tree.getClientArea();
				// Grid lines sit between columns, so n columns take n - 1 line widths. For
				// example, a client width of 400, columns of 100, 75 and 75 and a 1-pixel line
				// give 252 taken and 148 left, so the method column grows to 248.
				int spaceTaken = (count - 1) * tree.getGridLineWidth();

				for (TreeColumn column : columns) {
					spaceTaken += column.getWidth();
				}

				int spaceLeft = area.width - spaceTaken;

				// Only free space is handed out; when the columns already overflow the client
				// area, nothing shrinks.
				if (spaceLeft > 0) {

					int newWidth = spaceLeft + column.getColumn().getWidth();

					// A result under 100 pixels leaves the column unchanged and clears doit on the
					// event.
					if (newWidth < minMethodColumnWidth) {
						event.doit = false;
					} else {
						column.getColumn().setWidth(newWidth);
					}
				}

			}
		});

		if (showValueColumns) {
			final TreeViewerColumn totalColumn = new TreeViewerColumn(viewer, SWT.NONE);
			totalColumn.getColumn().setWidth(75);
			totalColumn.getColumn().setText(DebugMessages.totalColumn);
			totalColumn.setLabelProvider(new FlameGraphTreeValueColumnProvider(false, false));
			final TreeViewerColumn percentColumn = new TreeViewerColumn(viewer, SWT.NONE);
			percentColumn.getColumn().setWidth(75);
			percentColumn.getColumn().setText(DebugMessages.percentColumn);
			percentColumn.setLabelProvider(new FlameGraphTreeValueColumnProvider(true, false));
		}
		if (showSizeColumn) {
			TreeViewerColumn rowCountColumn = new TreeViewerColumn(viewer, SWT.NONE);
			rowCountColumn.getColumn().setWidth(100);
			rowCountColumn.getColumn().setText(DebugMessages.rowCountColumn);
			rowCountColumn.setLabelProvider(new FlameGraphTreeValueColumnProvider(false, displayRawBytes));
		}

		return viewer;
	}

	/**
	 * Stores the model at once on the caller's thread, then does the file work in a UI-thread job,
	 * because the work touches the tree and setData is called both from the profiling action and
	 * from debug event delivery. A null or missing file keeps the old graph unless the model is
	 * running, in which case an empty tree is shown. A converted file is deleted afterwards, so
	 * each recording is read once.
	 */
	public void setData(final String jfrFileName, final OMModel model) {
		this.model = model;
		final WorkbenchJob job = new WorkbenchJob(DebugMessages.updateFlameGraphJob) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The view may have been closed before the job gets to run.
				if (viewer.getControl().isDisposed()) {
					return Status.OK_STATUS;
				}
				if (jfrFileName != null && Files.exists(Path.of(jfrFileName))) {
					graphData = FlameGraphConverter.convertCpuGraph(jfrFileName);
					refreshView();
					try {
						Files.deleteIfExists(Path.of(jfrFileName));
					} catch (IOException e) {
						ErrorHandlingUtils.log(e);
					}
				} else {
					if (MireMexWorkspace.getGlobalContext().getModelExecutor().isRunning()) {
						populateViewer(viewer, Collections.emptyList());
					}
				}
				return Status.OK_STATUS;
			}

		};
		// A system job is hidden from the progress views.
		job.setSystem(true);
		job.schedule();
	}

	private void refreshView() {
		populateViewer(viewer, graphData);
	}

	/**
	 * Parses the lines with the current flags and the model's package name and sets the result as
	 * input. Null data keeps the current input and only refreshes.
	 */
	private void populateViewer(final TreeViewer viewer, List<String> data) {
		if (data != null) {
			Object newInput = FlameGraphParser.parse(data,
					model.getJavaPackageName(),
					showLibraryMethods,
					showObfuscatedMethods,
					showExternalMethods);
			viewer.setInput(newInput);
		}
		viewer.refresh();
	}

	@Override
	public void dispose() {
		// Undoes both registrations made in init and in the ProfilingAction constructor before the
		// part is disposed.
		DebugPlugin.getDefault().removeDebugEventListener(this);
		profilingAction.executor.removeListener(profilingAction);
		super.dispose();
	}

	@Override
	public void setFocus() {}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		// A debug event of any kind whose source is an experiment triggers a load. When the
		// alternative file exists, the primary file is deleted and the alternative is shown;
		// otherwise the primary path goes to setData, which skips it if it is missing.
		for (DebugEvent event : events) {
			if (event.getSource() instanceof IExperiment) {
				IExperiment experiment = (IExperiment) event.getSource();
				String filePath = ProfilerCommands.getJfrFilePath(experiment.getModel().getName());
				String altFilePath = ProfilerCommands.getAlternativeFilePath(filePath);
				if (Files.exists(Path.of(altFilePath))) {
					try {
						Files.deleteIfExists(Path.of(filePath));
					} catch (IOException e) {
						ErrorHandlingUtils.log(e);
					}
					setData(altFilePath, experiment.getModel());
				} else {
					setData(filePath, experiment.getModel());
				}

			}
		}
	}

}
