/*
 * Runs a model whose run code prints a marker line and then loops on Math.sqrt for about six
 * seconds, with profiling switched on in the shared executor. It stops the recording with the
 * Profiler view's toolbar action and waits for the view's tree to show a method of the model's
 * Main class. The steps must happen in order: the action must be enabled and checked, the marker
 * seen and 2.5 seconds passed before the stop. tearDown switches profiling off again because the
 * executor is global.
 */
package com.miremex.debug.view;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertTrue;

import com.miremex.actions.model.RunExperimentAction;
import com.miremex.debug.profiler.FlameGraphNode;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.ui.ModelExecutor;
import com.miremex.ui.RunMode;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * A recording of the running model, stopped from the Profiler view, shown as its method
 * tree.
 */
public class FlameGraphViewTest {

	/**
	 * The global executor is shared with every other test, so any state set on it here has to be
	 * reset.
	 */
	private final ModelExecutor executor = MireMexWorkspace.getGlobalContext().getModelExecutor();

	@After
	public void tearDown() throws Exception {
		executor.setProfilingEnabled(false);
		cleanUp();
	}

	@Test
	public void stoppedRecordingShowsTheModelsMethods() throws Exception {
		OMModel model = createModel();
		// The println marks the start of the model's own code. The 6000 ms busy loop keeps it
		// running past the stop, which comes 2500 ms after the marker.
		main(model).setProperty("run", "System.out.println(\"model running\");\nlong end = System.currentTimeMillis() + 6000;\ndouble sum = 0;\n"
				+ "while (System.currentTimeMillis() < end) for (int i = 0; i < 1000; i++) sum += Math.sqrt(i);\nSystem.out.println(sum);\n");
		FlameGraphView view = (FlameGraphView) ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(FlameGraphView.ID));
		IAction profiling = ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager()
				.find("com.miremex.debug.action.StopStartProfilingAction")).getAction();
		// Set before the run below so that the launch is made with profiling enabled.
		executor.setProfilingEnabled(true);
		AtomicBoolean modelRunning = new AtomicBoolean();
		ui(() -> {
			RunExperimentAction.run(experiment(model), RunMode.RUN, new NullProgressMonitor());
			ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
			// The last launch is the one just started; its first process gives the model's
			// standard output.
			IStreamMonitor output = launches[launches.length - 1].getProcesses()[0].getStreamsProxy().getOutputStreamMonitor();
			output.addListener((text, monitor) -> {
				if (text.contains("model running")) {
					modelRunning.set(true);
				}
			});
			// The marker may have been printed before the listener was added, so the output
			// already buffered is checked as well.
			if (output.getContents().contains("model running")) {
				modelRunning.set(true);
			}
		});
		waitFor("the recording to run", () -> profiling.isEnabled() && profiling.isChecked());
		// the model's own method runs from the line on: the pause lets the recording sample it
		waitFor("the model's first line of output", modelRunning::get);
		// 2500 ms is well inside the 6000 ms loop, so the model is still running when the
		// recording stops.
		Thread.sleep(2500);
		ui(() -> {
			// For a toggle action, JFace flips the checked state before calling run, so unchecking
			// first mimics a press on the toolbar button.
			profiling.setChecked(false);
			profiling.run();
		});
		TreeViewer viewer = (TreeViewer) field(view, "viewer");
		// The input must be a FlameGraphNode root with a child named under the model's package
		// followed by ".Main.".
		waitFor("the model's method at the top of the tree", () -> ui(() -> viewer.getInput() instanceof FlameGraphNode root
				&& root.getChildren().stream().anyMatch(node -> node.getName().startsWith(model.getJavaPackageName() + ".Main."))));
		assertTrue(ui(() -> viewer.getTree().getItemCount() > 0));
	}
}
