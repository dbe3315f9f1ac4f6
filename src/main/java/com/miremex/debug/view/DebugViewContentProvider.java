/*
 * Feeds a tree viewer with a launch, thread and stack frame hierarchy from the Eclipse debug
 * model. It keeps only Java threads and non-synthetic Java frames. getChildren and hasChildren
 * share one system-thread filter, which is read from the global workspace settings and written
 * back by setFilterSystemThreads. getParent walks back up the same levels. A debug exception is
 * printed and yields no children.
 */
package com.miremex.debug.view;

import com.miremex.debug.PreferenceConstants;
import com.miremex.objectmodel.elements.MireMexWorkspace;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DebugViewContentProvider implements ITreeContentProvider {

	private final Object[] emptyElements = new Object[0];

	/**
	 * A launch with a debug target returns its Java threads, dropping system threads while
	 * filtering is on. A thread returns its Java frames minus synthetic ones. Any other element, a
	 * launch without a target or threads, or a failed query returns the shared empty array. For
	 * example, a target with one user thread and one system thread yields only the user thread
	 * when filtering is on.
	 */
	public Object[] getChildren(Object element) {
		try {
			if (element instanceof ILaunch) {
				IDebugTarget debugTarget = ((ILaunch) element).getDebugTarget();
				if (debugTarget != null) {
					if (debugTarget.hasThreads()) {
						IThread[] debugThreads = debugTarget.getThreads();
						List<IThread> javaThreads = new ArrayList<IThread>(debugThreads.length);
						for (IThread debugThread : debugThreads) {
							if (debugThread instanceof IJavaThread) {
								IJavaThread javaThread = (IJavaThread) debugThread;
								// With filtering off, every Java thread passes.
								if (!filterSystemThreads || !javaThread.isSystemThread()) {
									javaThreads.add(javaThread);
								}
							}
						}
						return javaThreads.toArray(new IThread[javaThreads.size()]);
					}
				}
			} else if (element instanceof IThread) {
				IThread thread = (IThread) element;
				boolean hasFrames = thread.hasStackFrames();
				if (hasFrames) {
					IStackFrame[] debugFrames = thread.getStackFrames();
					List<IStackFrame> javaFrames = new ArrayList<IStackFrame>(debugFrames.length);
					for (IStackFrame debugFrame : debugFrames) {
						if (debugFrame instanceof IJavaStackFrame) {
							IJavaStackFrame frame = (IJavaStackFrame) debugFrame;
							if (!frame.isSynthetic()) {
								javaFrames.add(frame);
							}
						}
					}
					return javaFrames.toArray(new IJavaStackFrame[javaFrames.size()]);
				}
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return emptyElements;
	}

	public Object getParent(Object element) {
		if (element instanceof IStackFrame) {
			return ((IStackFrame) element).getThread();
		}
		if (element instanceof IThread) {
			return ((IThread) element).getLaunch();
		}
		return null;
	}

	/**
	 * A launch answers true as soon as one thread would pass the same filter as getChildren. A
	 * thread answers with hasStackFrames alone, without the synthetic-frame check.
	 */
	public boolean hasChildren(Object element) {
		try {
			if (element instanceof ILaunch) {
				IDebugTarget t = ((ILaunch) element).getDebugTarget();
				if (t != null) {
					if (t.hasThreads()) {
						for (IThread debugThread : t.getThreads()) {
							if (debugThread instanceof IJavaThread
									&& (!filterSystemThreads || !((IJavaThread) debugThread).isSystemThread())) {
								return true;
							}
						}
						return false;
					}
				}
				return false;
			} else if (element instanceof IThread) {
				IThread thread = (IThread) element;
				return thread.hasStackFrames();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Read once when the provider is constructed, defaulting to true when the setting is unset.
	 * The cast expects a Boolean to be stored under this key.
	 */
	private boolean filterSystemThreads = (Boolean) MireMexWorkspace.getGlobalContext().getSettings().getCustomProperty(PreferenceConstants.FILTER_SYSTEM_THREADS, Boolean.TRUE);

	/**
	 * Persists the choice so providers created later start with it. Nothing here refreshes a
	 * viewer, so a tree keeps its current children until it is refreshed.
	 */
	public void setFilterSystemThreads(boolean filterSystemThreads) {
		this.filterSystemThreads = filterSystemThreads;
		MireMexWorkspace.getGlobalContext().getSettings().setCustomProperty(PreferenceConstants.FILTER_SYSTEM_THREADS, filterSystemThreads);
	}
}
