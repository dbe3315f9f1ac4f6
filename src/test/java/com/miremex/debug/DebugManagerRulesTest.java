/*
 * Drives DebugManager.handleDebugEvents with proxy threads and frames from TestSupport.fake, so
 * the rules for choosing the current frame run without a real VM. Changing a thread's answer map
 * changes what the manager sees on its next call. A last test checks that the stepping actions
 * turn off when the current frame becomes null.
 */
package com.miremex.debug;

import static com.miremex.debug.TestSupport.fake;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.miremex.debug.action.CurrentFrameEnabledAction;
import com.miremex.debug.action.ResumeAction;
import com.miremex.debug.action.StepIntoAction;
import com.miremex.debug.action.StepOverAction;
import com.miremex.debug.action.StepReturnAction;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.junit.After;
import org.junit.Test;

/**
 * The rules the current frame follows, on fake threads and frames.
 */
public class DebugManagerRulesTest {

	private final DebugManager manager = DebugManager.getInstance();
	private final Map<String, Object> targetAnswers = new HashMap<>();
	/**
	 * Every fake thread answers getDebugTarget with this target; each test fills in its getThreads
	 * answer.
	 */
	private final IDebugTarget target = fake(IDebugTarget.class, targetAnswers);

	@After
	public void tearDown() {
		// DebugManager is a singleton shared with the other test classes, so its current frame is
		// put back to null after each test.
		manager.setCurrentFrame(null);
	}

	/**
	 * A suspended thread of the target with one frame; its answers can be changed.
	 */
	private IJavaThread thread(Map<String, Object> answers) {
		answers.put("isSuspended", true);
		answers.put("getDebugTarget", target);
		IJavaThread thread = fake(IJavaThread.class, answers);
		// getStackFrames is added after the thread proxy exists because the frame must answer
		// getThread with that thread; the proxy reads the map at call time, so the late entry
		// still takes effect.
		answers.put("getStackFrames", new IStackFrame[] { fake(IJavaStackFrame.class, Map.of("getThread", thread)) });
		return thread;
	}

	private static IJavaStackFrame frameOf(IJavaThread thread) throws Exception {
		return (IJavaStackFrame) thread.getStackFrames()[0];
	}

	private void send(Object source, int kind, int detail) {
		manager.handleDebugEvents(new DebugEvent[] { new DebugEvent(source, kind, detail) });
	}

	@Test
	public void releasedThreadHandsTheFrameToAnotherSuspendedThread_orToNull() throws Exception {
		Map<String, Object> first = new HashMap<>();
		Map<String, Object> second = new HashMap<>();
		IJavaThread one = thread(first);
		IJavaThread two = thread(second);
		targetAnswers.put("getThreads", new IThread[] { one, two });

		// After two suspends the frame belongs to the thread that suspended last.
		send(one, DebugEvent.SUSPEND, DebugEvent.BREAKPOINT);
		send(two, DebugEvent.SUSPEND, DebugEvent.BREAKPOINT);
		assertSame(frameOf(two), manager.getCurrentFrame());

		// Marked running before its RESUME event, so the frame passes to one, the target's only
		// thread still suspended.
		second.put("isSuspended", false);
		send(two, DebugEvent.RESUME, DebugEvent.CLIENT_REQUEST);
		assertSame(frameOf(one), manager.getCurrentFrame());

		// a thread that does not hold the current frame leaves it where it is
		send(two, DebugEvent.TERMINATE, DebugEvent.UNSPECIFIED);
		assertSame(frameOf(one), manager.getCurrentFrame());

		first.put("isSuspended", false);
		// With no suspended thread left in the target, the frame becomes null.
		send(one, DebugEvent.RESUME, DebugEvent.CLIENT_REQUEST);
		assertNull(manager.getCurrentFrame());
	}

	@Test
	public void evaluationAndNonJavaEventsAreIgnored() throws Exception {
		IJavaThread thread = thread(new HashMap<>());
		targetAnswers.put("getThreads", new IThread[] { thread });
		// A suspend caused by an evaluation does not set a frame.
		send(thread, DebugEvent.SUSPEND, DebugEvent.EVALUATION);
		assertNull(manager.getCurrentFrame());
		// A plain IThread that is not an IJavaThread is not taken, even when suspended at a
		// breakpoint.
		send(fake(IThread.class, Map.of("isSuspended", true)), DebugEvent.SUSPEND, DebugEvent.BREAKPOINT);
		assertNull(manager.getCurrentFrame());

		send(thread, DebugEvent.SUSPEND, DebugEvent.BREAKPOINT);
		// The resume of an implicit evaluation leaves the current frame in place.
		send(thread, DebugEvent.RESUME, DebugEvent.EVALUATION_IMPLICIT);
		assertSame(frameOf(thread), manager.getCurrentFrame());
	}

	@Test
	public void steppingActionsAreDisabledWithoutAFrame() {
		IJavaStackFrame frame = fake(IJavaStackFrame.class,
				Map.of("canResume", true, "canStepInto", true, "canStepOver", true, "canStepReturn", true));
		// Each action is enabled by a frame whose can-methods all answer true and must turn off
		// again when the frame becomes null; the class name labels a failing action.
		for (CurrentFrameEnabledAction action : new CurrentFrameEnabledAction[] { new ResumeAction(), new StepIntoAction(),
				new StepOverAction(), new StepReturnAction() }) {
			action.currentFrameChanged(frame);
			assertTrue(action.isEnabled());
			action.currentFrameChanged(null);
			assertFalse(action.getClass().getSimpleName(), action.isEnabled());
		}
	}
}
