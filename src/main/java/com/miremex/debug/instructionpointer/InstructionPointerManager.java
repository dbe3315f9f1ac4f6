/*
 * Tracks instruction-pointer annotations placed in text editors, grouped by debug target and then
 * by thread, so they can be removed when that thread or target goes away. addAnnotation places an
 * annotation over the frame's character range, or over its whole line when the range is unknown,
 * and records the editor and annotation. The removeAnnotations methods take recorded annotations
 * out of their editors' models, mark them deleted and drop the entries. Every change to the nested
 * map happens while holding that map's lock.
 */
package com.miremex.debug.instructionpointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class InstructionPointerManager {

    /**
     * volatile lets the double-checked locking in getDefault publish a fully built instance to
     * other threads.
     */
    private static volatile InstructionPointerManager instance;

    /**
     * Maps each target to its threads and each thread to its recorded contexts. Add and remove
     * lock on this map itself.
     */
    private Map<IDebugTarget, Map<IThread, List<InstructionPointerContext>>> contexts = new HashMap<>();

    private InstructionPointerManager() {
    }

    public static InstructionPointerManager getDefault() {
        if (instance == null) {
            synchronized (InstructionPointerManager.class) {
                if (instance == null) {
                    instance = new InstructionPointerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns without change when there is no annotation model, no usable position or the frame
     * has terminated.
     */
    public void addAnnotation(ITextEditor textEditor, IStackFrame stackFrame, Annotation annotation) {

        IDocumentProvider docProvider = textEditor.getDocumentProvider();
        IEditorInput input = textEditor.getEditorInput();

        IAnnotationModel annotationModel = docProvider.getAnnotationModel(input);
        if (annotationModel == null) {
            return;
        }

        Position position = null;
        int start = -1;
        int length = -1;
        try {
            start = stackFrame.getCharStart();
            length = stackFrame.getCharEnd() - start;
        } catch (DebugException e) {
            // fall back to the line information below
        }

        if (start < 0) {
            IDocument document = docProvider.getDocument(input);
            if (document == null) {
                return;
            }

            IRegion line;

            try {
                line = document.getLineInformation(stackFrame.getLineNumber() - 1);
            } catch (BadLocationException e) {
                return;
            } catch (DebugException e) {
                return;
            }

            start = line.getOffset();
            length = line.getLength();
        }

        if (start < 0) {
            return;
        }

        position = new Position(start, length);

        // A terminated frame gets no annotation and no entry.
        if (stackFrame.isTerminated()) {
            return;
        }
        synchronized (contexts) {
            // Removing first lets an annotation that is already shown move to the new position
            // instead of appearing twice.
            annotationModel.removeAnnotation(annotation);
            annotationModel.addAnnotation(annotation, position);

            IDebugTarget target = stackFrame.getDebugTarget();
            Map<IThread, List<InstructionPointerContext>> map = contexts.get(target);
            if (map == null) {
                map = new HashMap<>();
                contexts.put(target, map);
            }
            IThread thread = stackFrame.getThread();
            List<InstructionPointerContext> list = map.get(thread);
            if (list == null) {
                list = new ArrayList<>();
                map.put(thread, list);
            }
            InstructionPointerContext context = new InstructionPointerContext(textEditor, annotation);

            // Remove then add keeps a single equal context per thread and moves it to the end of
            // the list.
            list.remove(context);
            list.add(context);
        }
    }

    public void removeAnnotations(IDebugTarget target) {
        synchronized (contexts) {
            Map<IThread, List<InstructionPointerContext>> map = contexts.get(target);
            if (map == null) {
                return;
            }
            // The keys are copied first because removeContexts deletes map entries during the
            // loop.
            Object[] contextList = map.keySet().toArray();
            for (int i = 0; i < contextList.length; i++) {
                removeContexts((IThread) contextList[i], map);
            }
            contexts.remove(target);
        }
    }

    public void removeAnnotations(IThread thread) {
        synchronized (contexts) {
            IDebugTarget target = thread.getDebugTarget();
            Map<IThread, List<InstructionPointerContext>> map = contexts.get(target);
            if (map == null) {
                return;
            }
            removeContexts(thread, map);
            // Drops the target's entry once its last thread is removed.
            if (map.isEmpty()) {
                contexts.remove(target);
            }
        }
    }

    /**
     * Removes every annotation in the thread's list from its editor. The thread entry is deleted
     * even when it had no list.
     */
    private void removeContexts(IThread thread, Map<IThread, List<InstructionPointerContext>> map) {
        List<InstructionPointerContext> list = map.get(thread);
        if (list != null) {
            Iterator<InstructionPointerContext> iterator = list.iterator();
            while (iterator.hasNext()) {
                InstructionPointerContext context = iterator.next();
                removeAnnotation(context.getTextEditor(), context.getAnnotation());
            }
        }
        map.remove(thread);
    }

    private void removeAnnotation(ITextEditor editor, Annotation annotation) {

        IDocumentProvider provider = editor.getDocumentProvider();
        // Editors without a provider or model skip the model step, but the annotation is still
        // marked deleted.
        if (provider != null) {
            IAnnotationModel model = provider.getAnnotationModel(editor.getEditorInput());
            if (model != null) {
                model.removeAnnotation(annotation);
            }
        }
        if (annotation != null) {
            annotation.markDeleted(true);
        }
    }

    /*
     * Number of debug targets that currently have cached contexts.
     */
    public int getCachedTargetCount() {
        return contexts.size();
    }

}
