/*
 * Puts model breakpoints with different settings, a plain Java line breakpoint and a watchpoint
 * into the breakpoint manager. It then saves the workspace settings as the host does at shutdown,
 * removes the breakpoints and restarts the bundle so they load back from the stored XML. The
 * stored XML gets one extra entry of an unknown type, which must be logged and skipped while the
 * rest still load.
 */
package com.miremex.debug.breakpoints;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.DebugManager;
import com.miremex.debug.MireMexDebugPlugin;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.preferences.MireMexPreferences;
import com.miremex.preferences.WorkspaceSettingsSerializer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaWatchpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The breakpoints saved in the workspace settings at shutdown come back at the next start.
 * Runs after the tests that need debug events: it restarts the plug-in.
 */
@SuppressWarnings("restriction")
public class BreakpointsPersistenceTest {

	/**
	 * Messages of every status logged while the listener is registered.
	 */
	private final List<String> errors = new ArrayList<>();
	private final ILogListener logListener = (status, plugin) -> errors.add(status.getMessage());

	@After
	public void tearDown() throws Exception {
		Platform.removeLogListener(logListener);
		MireMexPreferences.getPreferenceStore().setValue(WorkspaceSettingsSerializer.PREFERENCE, "");
		cleanUp();
	}

	@Test
	public void savedBreakpointsAreRestoredAtTheNextStart() throws Exception {
		OMModel model = createModel();
		ui(() -> {
			DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(main(model), "run", 1);
			DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(main(model), "run", 2);
			DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(helper(model), "compute", 0);
		});
		// Only the three model breakpoints exist at this point, so every cast holds.
		for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			JavaLineBreakpoint line = (JavaLineBreakpoint) breakpoint;
			if (line.getLineNumber() == 6) {
				line.setEnabled(false);
			} else if (line.getLineNumber() == 7) {
				line.setCondition("y > 1");
				line.setConditionEnabled(true);
				line.setHitCount(3);
				line.setSuspendPolicy(IJavaBreakpoint.SUSPEND_VM);
			}
		}
		IResource helperFile = helper(model).getJavaResource(1).getCompilationUnit().getResource();
		// A plain JDT line breakpoint and a watchpoint on field count with access turned off,
		// added beside the model ones.
		JDIDebugModel.createLineBreakpoint(helperFile, model.getJavaPackageName() + ".Helper", 6, -1, -1, 0, true, null);
		JDIDebugModel.createWatchpoint(helperFile, model.getJavaPackageName() + ".Helper", "count", -1, -1, -1, 0, true, null)
				.setAccess(false);

		// what the host does at workbench shutdown, then a new session
		WorkspaceSettingsSerializer.getInstance().saveCustomSettings(MireMexWorkspace.getGlobalContext());
		String saved = MireMexPreferences.getPreferenceStore().getString(WorkspaceSettingsSerializer.PREFERENCE);
		// Removed first, so everything found after the restart came from the stored XML.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
		// Inserted just before the end of the Breakpoints element, so it is read along with the
		// real entries.
		MireMexPreferences.getPreferenceStore().setValue(WorkspaceSettingsSerializer.PREFERENCE,
				saved.replace("</com.miremex.debug.settings.Breakpoints>",
						"<Breakpoint BreakpointType=\"Bogus\" JavaClassName=\"x.Y\" Line=\"1\"></Breakpoint></com.miremex.debug.settings.Breakpoints>"));
		Platform.addLogListener(logListener);
		Bundle bundle = MireMexDebugPlugin.getDefault().getBundle();
		bundle.stop();
		// Cleared between stop and start, as in a new session.
		MireMexWorkspace.getGlobalContext().getSettings().getCustomProperties().clear();
		bundle.start();

		assertTrue(errors.contains("Could not load stored breakpoint with type UNKNOWN"));
		IBreakpoint[] restored = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
		// Three model breakpoints, the plain line breakpoint and the watchpoint; the unknown entry
		// is not among them.
		assertEquals(5, restored.length);
		List<String> others = new ArrayList<>();
		for (IBreakpoint breakpoint : restored) {
			if (breakpoint instanceof IJavaWatchpoint watchpoint) {
				others.add(watchpoint.getFieldName() + " access " + watchpoint.isAccess());
			} else if (!(breakpoint instanceof ModelLineBreakpoint)) {
				others.add("line " + ((JavaLineBreakpoint) breakpoint).getLineNumber());
			}
		}
		others.sort(null);
		assertEquals(List.of("count access false", "line 6"), others);
		// The model is built before breakpointLines lists the marked lines with their code.
		build(model);
		assertEquals(List.of("6: int y = x * 2;", "7: System.out.println(y);"), ModelBreakpointsTest.breakpointLines(main(model)));
		assertEquals(List.of("5: int total = 0;"), ModelBreakpointsTest.breakpointLines(helper(model)));
		for (IBreakpoint breakpoint : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			if (breakpoint instanceof ModelLineBreakpoint line) {
				assertEquals(line.getLineNumber() != 6, line.isEnabled());
				boolean conditional = line.getLineNumber() == 7;
				assertEquals(conditional, line.isConditionEnabled());
				assertEquals(conditional ? "y > 1" : null, line.getCondition());
				assertEquals(conditional ? 3 : -1, line.getHitCount());
				assertEquals(conditional ? IJavaBreakpoint.SUSPEND_VM : IJavaBreakpoint.SUSPEND_THREAD, line.getSuspendPolicy());
			}
		}
	}
}
