/*
 * Tracks the Java debug session of a running experiment and keeps one selected stack frame that
 * the debug UI shares. DebugPlugin delivers thread events to handleDebugEvents. On a suspension it
 * selects the thread's top non-synthetic Java frame; on resume, creation or termination it moves
 * the selection to another suspended thread or clears it. Each change of current frame retargets
 * watch expressions, asks JavaEditorRegistry to reveal the instruction pointer and notifies frame
 * listeners, while thread listeners hear of every handled suspend and release. Step and resume
 * commands act on the current frame, and shutdown detaches the two listeners the constructor
 * registered.
 */
package com.miremex.debug;

import com.miremex.actions.model.ICustomBreakPointManager;
import com.miremex.actions.model.IDebugSupport;
import com.miremex.actions.model.RunExperimentAction;
import com.miremex.codegen.markup.SourceMarker;
import com.miremex.debug.breakpoints.CustomBreakpointManager;
import com.miremex.debug.view.DebugView;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.elements.experiment.IExperiment;
import com.miremex.ui.RunMode;
import com.miremex.util.ErrorHandlingUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.IExpressionsListener;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class DebugManager implements IDebugSupport, IDebugEventSetListener, IExpressionsListener {

	/**
	 * Holder class: the single DebugManager is built on the first getInstance call, and the JVM's
	 * class initialization makes that creation happen once even when callers run concurrently.
	 */
	private static class InstanceHolder {
		private static final DebugManager INSTANCE = new DebugManager(MireMexWorkspace.getGlobalContext());
	}

	public static DebugManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Frame that watch expressions, editor annotations and step commands refer to; null when no
	 * suspended Java thread is selected.
	 */
	private IJavaStackFrame currentFrame = null;
	private final List<ICurrentFrameListener> currentFrameListeners = new ArrayList<ICurrentFrameListener>();
	private final List<IThreadsListener> threadsListeners = new ArrayList<IThreadsListener>();
	private final CustomBreakpointManager breakpointManager = new CustomBreakpointManager(this);
	/**
	 * The registry's constructor runs before this field is assigned, so getJavaEditorRegistry
	 * still returns null inside it and its one-registry check passes.
	 */
	private final JavaEditorRegistry javaEditorRegistry = new JavaEditorRegistry(this);
	
	private final WorkspaceContext context;

	private DebugManager(WorkspaceContext workspaceContext) {
		this.context = workspaceContext;
		// Registering here means events arrive from the moment the singleton exists; shutdown
		// removes these same two listeners.
		DebugPlugin.getDefault().addDebugEventListener(this);
		DebugPlugin.getDefault().getExpressionManager().addExpressionListener(this);
	}

	/**
	 * Detaches this instance from DebugPlugin; the singleton itself stays reachable through
	 * getInstance.
	 */
	public void shutdown()
	{
		DebugPlugin.getDefault().removeDebugEventListener(this);
		DebugPlugin.getDefault().getExpressionManager().removeExpressionListener(this);
	}
	
	@Override
	public WorkspaceContext getContext() {
		return context;
	}

	@Override
	public void setupDebugView() {
		try {
			// Opens the debug view in the active page, or brings it forward if it is already open;
			// a PartInitException is logged rather than thrown.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(DebugView.ID);
		} catch (PartInitException e) {
			ErrorHandlingUtils.log(e);
		}
	}

	private IExperiment experiment;

	@Override
	public void startDebugging(IProgressMonitor monitor, IExperiment experiment) {

		// Stored before the run starts, so getExperiment already returns it while the debug launch
		// is under way.
		this.experiment = experiment;
		RunExperimentAction.run(experiment, RunMode.DEBUG, monitor);
	}

	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		// Only the first event of each batch is examined, and evaluation events are ignored so
		// that evaluating expressions does not move the current frame or the annotations.
		if (events.length > 0 && !events[0].isEvaluation() && events[0].getSource() instanceof IJavaThread) {
			IJavaThread source = (IJavaThread) events[0].getSource();
			int kind = events[0].getKind();

			switch (kind) {
			case DebugEvent.SUSPEND:
				try {
					handleThreadSuspended(source);
				} catch (DebugException e) {
					e.printStackTrace();
				}
				break;
			case DebugEvent.RESUME:
			// A newly created thread is handled like a released one: its annotations are removed
			// and listeners are told of a release.
			case DebugEvent.CREATE:
			case DebugEvent.TERMINATE:
				try {
					handleThreadReleased(source);
				} catch (DebugException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	private void handleThreadSuspended(IJavaThread thread) throws DebugException {
		// A thread whose stack holds only synthetic or non-Java frames still gets annotations and
		// a suspend notification, but the current frame stays as it was.
		IJavaStackFrame topFrame = findTopJavaFrame(thread);
		if (topFrame != null)
			updateCurrentFrame(topFrame);
		javaEditorRegistry.addAnnotations(thread);
		fireThreadSuspended();
	}

	private void handleThreadReleased(IJavaThread thread) throws DebugException {
		javaEditorRegistry.removeAnnotations(thread);
		// Reference comparison: the selection moves only when the released thread owns the current
		// frame, and releasing any other thread leaves it alone.
		if (currentFrame != null && currentFrame.getThread() == thread) {
			IJavaStackFrame newFrame = null;
			// Picks the first suspended thread, in the debug target's order, that has a
			// non-synthetic Java frame; if there is none, newFrame stays null and the selection is
			// cleared.
			for (IThread nextThread : thread.getDebugTarget().getThreads()) {
				if (!nextThread.isSuspended())
					continue;
				IJavaStackFrame nextFrame = findTopJavaFrame(nextThread);
				if (nextFrame != null) {
					newFrame = nextFrame;
					break;
				}
			}
			updateCurrentFrame(newFrame);
		}
		fireThreadReleased();
	}

	/**
	 * @return top non-synthetic Java stack frame or null
	 */
	private IJavaStackFrame findTopJavaFrame(IThread thread) throws DebugException {
		// Frames come top first, so the first match is the innermost non-synthetic Java frame.
		IStackFrame[] frames = thread.getStackFrames();
		for (IStackFrame next : frames) {
			if (next instanceof IJavaStackFrame && !((IJavaStackFrame) next).isSynthetic())
				return (IJavaStackFrame) next;
		}
		return null;
	}

	public void setCurrentFrame(IJavaStackFrame currentFrame)
	{
		updateCurrentFrame(currentFrame);
	}

	private void updateCurrentFrame(IJavaStackFrame currentFrame) {
		// Assigned first because updateExpressionContext and the listeners read the field, not the
		// argument. With null, watch expressions lose their context, revealIPInJob returns at once
		// and listeners receive null.
		this.currentFrame = currentFrame;

		for (IExpression e : DebugPlugin.getDefault().getExpressionManager().getExpressions())
		{
			updateExpressionContext(e);
		}
		javaEditorRegistry.revealIPInJob(currentFrame);
		fireCurrentFrameChanged();
	}

	private void updateExpressionContext(IExpression e) {
		// Only watch expressions carry a frame context; other expression types are left unchanged.
		if (e instanceof IWatchExpression)
			((IWatchExpression) e).setExpressionContext(currentFrame);
	}

	protected void fireCurrentFrameChanged() {
		ICurrentFrameListener arr[];
		// Copies the listeners under the lock and calls them outside it. A listener can then add
		// or remove listeners during its callback without a ConcurrentModificationException, and
		// no lock is held while listener code runs.
		synchronized (currentFrameListeners) {
			if (currentFrameListeners.isEmpty())
				return;

			arr = currentFrameListeners.toArray(new ICurrentFrameListener[currentFrameListeners.size()]);
		}
		for (ICurrentFrameListener next : arr) {
			next.currentFrameChanged(currentFrame);
		}
	}

	/**
	 * Uses the same snapshot scheme as fireCurrentFrameChanged, applied to the thread listeners;
	 * fireThreadSuspended below does the same.
	 */
	protected void fireThreadReleased() {
		IThreadsListener arr[];
		synchronized (threadsListeners) {
			if (threadsListeners.isEmpty())
				return;

			arr = threadsListeners.toArray(new IThreadsListener[threadsListeners.size()]);
		}
		for (IThreadsListener next : arr) {
			next.threadReleased();
		}
	}

	protected void fireThreadSuspended() {
		IThreadsListener arr[];
		synchronized (threadsListeners) {
			if (threadsListeners.isEmpty())
				return;

			arr = threadsListeners.toArray(new IThreadsListener[threadsListeners.size()]);
		}
		for (IThreadsListener next : arr) {
			next.threadSuspended();
		}
	}

	public void addCurrentFrameListener(ICurrentFrameListener listener) {
		synchronized (currentFrameListeners) {
			// Adding a listener that is already present is ignored, so each listener is called
			// once per event.
			if (!currentFrameListeners.contains(listener)) {
				currentFrameListeners.add(listener);
			}
		}
	}

	public void removeCurrentFrameListener(ICurrentFrameListener listener) {
		synchronized (currentFrameListeners) {
			currentFrameListeners.remove(listener);
		}
	}

	public void addThreadsListener(IThreadsListener listener) {
		synchronized (threadsListeners) {
			if (!threadsListeners.contains(listener)) {
				threadsListeners.add(listener);
			}
		}
	}

	public void removeThreadsListener(IThreadsListener listener) {
		synchronized (threadsListeners) {
			threadsListeners.remove(listener);
		}
	}

	public IJavaStackFrame getCurrentFrame() {
		return currentFrame;
	}

	public CustomBreakpointManager getBreakpointManager()
	{
		return breakpointManager;
	}
	
	public JavaEditorRegistry getJavaEditorRegistry()
	{
		return javaEditorRegistry;
	}	

	/**
	 * Returns the same object as getBreakpointManager, exposed through the
	 * ICustomBreakPointManager interface.
	 */
	@Override
	public ICustomBreakPointManager getBreakpointToggler() {
		return breakpointManager;
	}

	public void resume()
	{
		// Does nothing when no frame is selected or the frame refuses the action. The step methods
		// below follow the same pattern, printing a DebugException rather than throwing it.
		if (currentFrame!=null && currentFrame.canResume())
		{
			try {
				currentFrame.resume();
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	public void stepOver()
	{
		if (currentFrame!=null && currentFrame.canStepOver())
		{
			try {
				currentFrame.stepOver();
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	public void stepInto()
	{
		if (currentFrame!=null && currentFrame.canStepInto())
		{
			try {
				currentFrame.stepInto();
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	public void stepReturn()
	{
		if (currentFrame!=null && currentFrame.canStepReturn())
		{
			try {
				currentFrame.stepReturn();
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
	}

	public Object getAdapter(Object object)
	{
		// A SourceMarker is turned into the breakpoint line that the breakpoint manager reports
		// for its model element and property.
		if (object instanceof SourceMarker)
		{
			SourceMarker marker = (SourceMarker)object;

			OMAbstractModelElement element = marker.getElement();
			String propertyName = marker.getPropertyName();

			return getBreakpointManager().getBreakpointsLine(element, propertyName);
		}
		else if (object instanceof List) {
			getBreakpointManager().updateBreakpoints((List)object);
		}

		return null;
	}

	public IExperiment getExperiment() {
		return experiment;
	}

	@Override
	public void expressionsRemoved(IExpression[] expressions) {
	}

	/**
	 * New watch expressions get the current frame as their context at once, so they evaluate
	 * against the selected frame without waiting for the next frame change.
	 */
	@Override
	public void expressionsAdded(IExpression[] expressions) {
		for (IExpression e : expressions) {
			updateExpressionContext(e);
		}
	}

	@Override
	public void expressionsChanged(IExpression[] expressions) {
	}
	
}
