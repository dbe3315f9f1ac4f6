package com.miremex.debug;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.miremex.debug.action.DebugExperimentAction;
import com.miremex.debug.view.DebugView;
import com.miremex.objectmodel.elements.OMModel;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An experiment is built and launched under the Java debugger and stops at a breakpoint,
 * by the host's path and by DebugExperimentAction.
 */
public class DebugExperimentTest {

	private OMModel model;

	@Before
	public void setUp() throws Exception {
		model = createModel();
		build(model);
		// The breakpoint goes on the built Java source of Main, so the build in the line above
		// must come first.
		IResource file = main(model).getJavaResource(1).getCompilationUnit().getResource();
		// line 6 of Main.java is "int y = x * 2;"
		JDIDebugModel.createLineBreakpoint(file, model.getJavaPackageName() + ".Main", 6, -1, -1, 0, true, null);
	}

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	private IJavaStackFrame stoppedFrame() throws Exception {
		// The frame appears only once the launched program reaches the breakpoint, so this polls
		// for it; waitFor fails the test after 60 seconds.
		waitFor("the breakpoint", () -> DebugManager.getInstance().getCurrentFrame() != null);
		return DebugManager.getInstance().getCurrentFrame();
	}

	@Test
	public void startDebuggingStopsAtTheBreakpointAndShowsTheDebugView() throws Exception {
		// startDebugging is called on the display thread through ui.
		ui(() -> DebugManager.getInstance().startDebugging(new NullProgressMonitor(), experiment(model)));
		assertEquals(6, stoppedFrame().getLineNumber());
		assertSame(experiment(model), DebugManager.getInstance().getExperiment());
		// The view lookup also runs on the display thread, where workbench pages are used.
		assertNotNull(ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebugView.ID)));
	}

	@Test
	public void debugExperimentActionStopsThereToo_andAgainOnItsSecondRun() throws Exception {
		DebugExperimentAction.debugExperiment(experiment(model));
		assertEquals(6, stoppedFrame().getLineNumber());
		cleanUp();
		JDIDebugModel.createLineBreakpoint(main(model).getJavaResource(1).getCompilationUnit().getResource(),
				model.getJavaPackageName() + ".Main", 6, -1, -1, 0, true, null);
		ui(() -> new DebugExperimentAction().run());
		assertEquals(6, stoppedFrame().getLineNumber());
	}
}
