/*
 * Checks that DebugView shows a launch suspended at line six of the model. The view's input is the
 * launch, its top-level elements are the non-system Java threads, and each thread's children are
 * its frames with the top frame first. Double-clicking a frame makes it DebugManager's current
 * frame, and the toolbar's step and resume actions act on that frame. The second test checks
 * DebugViewContentProvider's system-thread filter on launches built in memory. Turning the filter
 * off is saved in the workspace's custom properties, which tearDown removes so other tests start
 * with the default.
 */
package com.miremex.debug.view;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.DebugManager;
import com.miremex.debug.PreferenceConstants;
import com.miremex.objectmodel.elements.MireMexWorkspace;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The Debug view lists the launch's Java threads and their frames, makes a double-clicked
 * frame current and steps and resumes it.
 */
public class DebugViewTest {

	@After
	public void tearDown() throws Exception {
		MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().remove(PreferenceConstants.FILTER_SYSTEM_THREADS);
		cleanUp();
	}

	private static void runToolBarAction(DebugView view, String id) {
		ui(() -> ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().find(id)).getAction().run());
	}

	@Test
	public void showsThreadsAndFramesAndActsOnTheCurrentFrame() throws Exception {
		IJavaStackFrame top = debugToLineSix(createModel());
		DebugView view = (DebugView) ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DebugView.ID));
		// The view's selection provider is its TreeViewer.
		TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
		ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
		settle();
		Object[] threads = ui(() -> content.getElements(viewer.getInput()));
		assertTrue(viewer.getInput() instanceof ILaunch);
		assertTrue(Arrays.asList(threads).contains(top.getThread()));
		for (Object thread : threads) {
			// The filter is on by default, so no system thread is listed.
			assertFalse(((IJavaThread) thread).isSystemThread());
		}
		Object[] frames = ui(() -> content.getChildren(top.getThread()));
		assertSame(top, frames[0]);
		// The top frame's label names the run() method it is stopped in.
		assertTrue(ui(() -> ((ILabelProvider) viewer.getLabelProvider()).getText(top)).contains("run()"));

		IJavaStackFrame caller = (IJavaStackFrame) frames[1];
		// Double-clicking the caller frame makes it current without stepping.
		ui(() -> view.doubleClick(new DoubleClickEvent(viewer, new StructuredSelection(caller))));
		assertSame(caller, DebugManager.getInstance().getCurrentFrame());

		ui(() -> view.doubleClick(new DoubleClickEvent(viewer, new StructuredSelection(top))));
		runToolBarAction(view, "com.miremex.debug.action.StepOverAction");
		waitForFrame(7);
		runToolBarAction(view, "com.miremex.debug.action.ResumeAction");
		// After resuming, the thread ends; each poll refreshes the viewer so it reads the content
		// again.
		waitFor("the thread to leave the view", () -> ui(() -> {
			viewer.refresh();
			return !Arrays.asList(content.getElements(viewer.getInput())).contains(top.getThread());
		}));
	}

	@Test
	public void systemThreadFilterAppliesToChildrenAndHasChildren() {
		IJavaThread system = fake(IJavaThread.class, Map.of("isSystemThread", true));
		IJavaThread user = fake(IJavaThread.class, Map.of());
		ILaunch onlySystem = fake(ILaunch.class, Map.of("getDebugTarget",
				fake(IDebugTarget.class, Map.of("hasThreads", true, "getThreads", new IThread[] { system }))));
		ILaunch both = fake(ILaunch.class, Map.of("getDebugTarget",
				fake(IDebugTarget.class, Map.of("hasThreads", true, "getThreads", new IThread[] { system, user }))));

		DebugViewContentProvider provider = new DebugViewContentProvider();
		// With the default filter on, the system thread is left out of the children.
		assertEquals(Arrays.asList(user), Arrays.asList(provider.getChildren(both)));
		// hasChildren applies the same filter: the target reports threads, but only a system one,
		// so the answer is false.
		assertFalse(provider.hasChildren(onlySystem));

		provider.setFilterSystemThreads(false);
		assertEquals(Arrays.asList(system, user), Arrays.asList(provider.getChildren(both)));
		assertTrue(provider.hasChildren(onlySystem));
		// Turning the filter off stores FALSE under the workspace's FILTER_SYSTEM_THREADS
		// property.
		assertEquals(Boolean.FALSE, MireMexWorkspace.getGlobalContext().getSettings().getCustomProperty(PreferenceConstants.FILTER_SYSTEM_THREADS, null));
	}
}
