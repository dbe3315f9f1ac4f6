/*
 * Maps open Java editors to the source paths that stack frames report, and uses that map to draw
 * instruction-pointer annotations and to reveal the current line. registerJavaEditor and
 * unregisterJavaEditor keep the map current, and a newly registered editor gets annotations for
 * threads that are already suspended. DebugManager calls addAnnotations on a suspension,
 * removeAnnotations on a release and revealIPInJob on every frame change. When no editor is open
 * for a frame, the frame's source path is traced through the workspace models to a model element,
 * and an editor is opened for that element on the UI thread.
 */
package com.miremex.debug;

import com.miremex.actions.model.IJavaEditorRegistry;
import com.miremex.actions.showin.ShowInJavaEditorAction;
import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.ICodePlace;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.debug.instructionpointer.InstructionPointerAnnotation;
import com.miremex.debug.instructionpointer.InstructionPointerManager;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.views.fulljava.JavaEditor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.WorkbenchJob;

public class JavaEditorRegistry implements IJavaEditorRegistry
{
	/**
	 * Annotation type for Current Instruction Pointer annotation
	 */
	private static final String CURRENT_IP_KEY = "com.miremex.debug.currentIP";
	/**
	 * Annotation type for secondary Instruction Pointer annotation. 
	 */
	private static final String SECONDARY_IP_KEY = "com.miremex.debug.secondaryIP";

	/**
	 * Keys are editor input paths with their first two segments removed, looked up with
	 * IJavaStackFrame.getSourcePath values; there is one editor per path, and a later registration
	 * replaces an earlier one.
	 */
	private final Map<IPath, JavaEditor> editorsByPath = new HashMap<IPath, JavaEditor>();
	private final DebugManager debugManager;

	/**
	 * Don't create directly from outside this class
	 */
	JavaEditorRegistry(DebugManager debugManager)
	{
		// Only DebugManager's field initializer creates a registry, and at that moment its field
		// is still null; once the field is set, any further attempt with the same manager is
		// rejected.
		if (debugManager.getJavaEditorRegistry()!=null)
			throw new UnsupportedOperationException("given debugManager already has "+getClass().getSimpleName());
		this.debugManager = debugManager;
	}

	@Override
	public void registerJavaEditor(JavaEditor editor, IPath editorInputPath)
	{
		// Example: an input path with segments p/q/pkg/Foo.java becomes pkg/Foo.java, the relative
		// form that later lookups build from frame.getSourcePath().
		IPath path = editorInputPath.removeFirstSegments(2);
		editorsByPath.put(path, editor);

		// add annotations for all suspended threads
		try
		{
			// Done at registration because threads suspended before the editor opened would
			// otherwise show no instruction pointer in it.
			addAnnotationsToSuspendedThreads(editor);
		}
		catch(DebugException ex)
		{
			System.err.println("JavaEditorRegistry.registerJavaEditor(): error occured when adding annotations");
			ex.printStackTrace();
		}
	}

	@Override
	public void unregisterJavaEditor(JavaEditor editor)
	{
		// Removes by value because no path is passed in; only one entry mapped to this editor is
		// removed.
		editorsByPath.values().remove(editor);
	}
	
	private void addAnnotationsToSuspendedThreads(JavaEditor editor) throws DebugException {
		IDebugTarget [] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		if ( targets.length == 0 ) {
			return;
		}
		// Scans the threads of the first debug target that the launch manager reports, and gives
		// each suspended one annotations for its Java frames.
		for (IThread next : targets [0].getThreads()) {
			if (!next.isSuspended())
				continue;
			
			addAnnotations(next);
		}

	}

	/**
	 * Adds annotations for JavaThreads only
	 */
	public void addAnnotations(IThread thread) throws DebugException
	{
		// Every non-synthetic Java frame of the thread is annotated, not only the top one, so
		// callers further up the stack are marked too when their files are open.
		IStackFrame[] frames = thread.getStackFrames();
		for (IStackFrame next : frames) 
		{
			if (next instanceof IJavaStackFrame && !((IJavaStackFrame) next).isSynthetic())
			{
				addAnnotation((IJavaStackFrame)next);
			}
		}
	}

	public void addAnnotation(IJavaStackFrame frame) throws DebugException
	{
		if (!frame.isSuspended())
			return;

		// Frames without a source path, or without an open editor for that path, are skipped.
		JavaEditor javaEditor = frame.getSourcePath() != null ? editorsByPath.get(new Path(frame.getSourcePath())) : null;
		if (javaEditor == null)
			return;

		// The current frame gets the top instruction-pointer image and the current annotation
		// type; every other frame gets the secondary ones.
		boolean current = frame.equals(debugManager.getCurrentFrame());
		Image image = DebugUITools.getImage(current ? IDebugUIConstants.IMG_OBJS_INSTRUCTION_POINTER_TOP : IDebugUIConstants.IMG_OBJS_INSTRUCTION_POINTER);
		InstructionPointerManager.getDefault().addAnnotation(javaEditor, frame,
				new InstructionPointerAnnotation(frame, current ? CURRENT_IP_KEY : SECONDARY_IP_KEY, null, image));
	}


	public void removeAnnotations(IJavaThread thread) 
	{
		InstructionPointerManager.getDefault().removeAnnotations(thread);
	}

	public void revealIPInJob(final IJavaStackFrame frame)
	{
		if (frame==null)
			return;

		// The editor and model element are resolved here, on the calling thread, where a
		// DebugException can be handled. Opening and scrolling the editor is deferred to a
		// WorkbenchJob because that work must run on the UI thread.
		try {
			final JavaEditor editor = frame.getSourcePath()!=null ? editorsByPath.get(new Path(frame.getSourcePath())) : null;
			final OMAbstractModelElement element;
			if (editor==null)
			{
				// With no open editor, the frame's line is mapped to a code marker, and that
				// marker's model element is used so an editor can be opened for it.
				ICodePlace place = findCodePlace(frame);
				if (place!=null)
					element = place.getElement();
				else
				{
                    element = null;
					System.err.println("JavaEditorRegistry.revealLineInJob(): couldnot find marker for line "+frame.getLineNumber()+" (1-based) in the "+frame.getSourcePath());
                }
			} else
				element = null;

			WorkbenchJob job = new WorkbenchJob("Show instruction pointer")
			{
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					JavaEditor theEditor = editor;
					// If neither an editor nor an element was found, the job does nothing and
					// still returns OK.
					if (theEditor==null && element!=null)
						theEditor = ShowInJavaEditorAction.openJavaEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), element, null);
					if (theEditor!=null)
						revealFrameInEditor(frame, theEditor);

					return Status.OK_STATUS;
				}
			};
			// A system job is not shown in the progress views.
			job.setSystem(true);
			job.schedule();
		} catch (DebugException e)
		{
			e.printStackTrace();
		}
	}

	private void revealFrameInEditor(IJavaStackFrame frame, JavaEditor editor)
	{
		int line = 0;
		try
		{
			line = frame.getLineNumber();
			editor.revealLine(line-1, false, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private ICodePlace findCodePlace(IJavaStackFrame frame) throws DebugException
	{
		OMAbstractModelElement owner = findOwningElement(frame);
		if(owner == null)
			return null;
		return findCodePlaceInElement(frame, owner);
	}

	private ICodePlace findCodePlaceInElement(IJavaStackFrame frame, OMAbstractModelElement element) throws DebugException
	{
		if(element == null)
			return null;
		// The marker lookup needs the generated file, so an element whose Java file has not been
		// generated yields null.
		JavaResource javaRes = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);

		ICodePlace marker = null;
		if(javaRes.isFileGenerated())
		{
			try
			{
				int offset = javaRes.getMasterDocument().getLineOffset(frame.getLineNumber()-1);
				marker = javaRes.getMarkers().find(offset, 0);
			} catch (BadLocationException e)
			{
				e.printStackTrace();
			}
		}
		return marker;
	}

	private OMAbstractModelElement findOwningElement(IJavaStackFrame frame) throws DebugException
	{
		String typeName = frame.getReceivingTypeName();

		OMAbstractModelElement result = null;
		WorkspaceContext context = debugManager.getContext(); 
		// The owner comes from the first model whose build project holds a generated resource at
		// the project path plus src.generated plus the frame's source path; its primary element is
		// the result.
		for (OMModel model : context.getModels())
		{
			ModelWorkSupport work = context.getModelWorkSupport(model);
			IProject project = work.getBuildEclipseProject();

			JavaResource jres = frame.getSourcePath()!=null ? work.findJavaResource(project.getFullPath().append("src.generated").append(frame.getSourcePath())) : null;
			if(jres != null)
			{
				result = jres.getPrimaryElement();
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isLookupEnabled(IStackFrame frame)
	{
		// Lookup is enabled when an editor is open for the frame's source, or when the frame's
		// line maps to a marker that has a model element. Non-Java frames and debug errors give
		// false.
		if (frame instanceof IJavaStackFrame == false)
			return false;

		try {
			IJavaStackFrame jFrame=(IJavaStackFrame) frame;
			String path = jFrame.getSourcePath();
			if(path != null && editorsByPath.containsKey(new Path(path)))
			{
				return true;
			}
			
			ICodePlace place = findCodePlace(jFrame);
			if(place == null)
				return false;
			if(place.getElement() != null)
				return true;
			else
				return false;
		} catch (DebugException e) {
			return false;
		}
	}
}
