package com.miremex.debug;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertEquals;

import com.miremex.views.fulljava.JavaEditor;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * Debug events move the current frame, re-bind watch expressions, tell the listeners and
 * draw the instruction pointer in the generated code's editor.
 */
public class FollowCurrentFrameTest {

	/**
	 * Frame listener calls add frames or null, and thread listener calls add "suspended" or
	 * "released"; a copy-on-write list lets them add while the test thread reads it.
	 */
	private final List<Object> told = new CopyOnWriteArrayList<>();
	private final ICurrentFrameListener frameListener = told::add;
	private final IThreadsListener threadsListener = new IThreadsListener() {
		@Override
		public void threadSuspended() {
			told.add("suspended");
		}

		@Override
		public void threadReleased() {
			told.add("released");
		}
	};

	@After
	public void tearDown() throws Exception {
		// Removed first, so the singleton DebugManager does not keep this test's listeners for
		// later tests.
		DebugManager.getInstance().removeCurrentFrameListener(frameListener);
		DebugManager.getInstance().removeThreadsListener(threadsListener);
		cleanUp();
	}

	/**
	 * @return the 1-based line of the current instruction pointer in the active editor, or 0
	 */
	private static int currentIpLine() {
		return ui(() -> {
			IEditorPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			if (!(part instanceof JavaEditor)) {
				return 0;
			}
			JavaEditor editor = (JavaEditor) part;
			// Only an annotation of type com.miremex.debug.currentIP counts. Its offset becomes a
			// 0-based document line, then 1 is added, so an offset on the sixth line gives 6.
			IAnnotationModel annotations = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			for (Iterator<Annotation> it = annotations.getAnnotationIterator(); it.hasNext();) {
				Annotation annotation = it.next();
				if (annotation.getType().equals("com.miremex.debug.currentIP")) {
					return editor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineOfOffset(annotations.getPosition(annotation).offset) + 1;
				}
			}
			return 0;
		});
	}

	@Test
	public void suspendStepAndResumeMoveTheFrameAndTheInstructionPointer() throws Exception {
		// Added before the session starts, so the expression is already registered when the thread
		// first suspends.
		IWatchExpression x = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("x");
		DebugPlugin.getDefault().getExpressionManager().addExpression(x);
		DebugManager.getInstance().addCurrentFrameListener(frameListener);
		DebugManager.getInstance().addThreadsListener(threadsListener);

		IJavaStackFrame frame = debugToLineSix(createModel());
		assertEquals("run", frame.getMethodName());
		waitFor("the listeners told", () -> told.contains(frame) && told.contains("suspended"));
		waitFor("x evaluated in the frame", () -> x.getValue() != null && !x.isPending());
		assertEquals("5", x.getValue().getValueString());
		waitFor("the instruction pointer on line 6", () -> currentIpLine() == 6);

		// Cleared so the waits that follow see only what the step caused.
		told.clear();
		DebugManager.getInstance().stepOver();
		IJavaStackFrame seven = waitForFrame(7);
		waitFor("the instruction pointer on line 7", () -> currentIpLine() == 7);
		// x is evaluated again in the new frame, and the thread cannot resume while that runs
		waitFor("x evaluated in the new frame", () -> told.contains(seven) && !x.isPending() && seven.canResume());

		told.clear();
		DebugManager.getInstance().resume();
		waitFor("the run to end", () -> DebugManager.getInstance().getCurrentFrame() == null);
		waitFor("the listeners told", () -> told.contains(null) && told.contains("released"));
		waitFor("the instruction pointer gone", () -> currentIpLine() == 0);
	}
}
