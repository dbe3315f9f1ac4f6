/*
 * Pairs an editor with an annotation shown in it, so InstructionPointerManager can later remove
 * that annotation from that editor's model. Equality and hashing use only the annotation. For
 * DynamicInstructionPointerAnnotation, two contexts for the same frame are therefore equal even
 * when their editors differ. A null annotation makes equals and hashCode throw.
 */
package com.miremex.debug.instructionpointer;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.texteditor.ITextEditor;

public class InstructionPointerContext {

    private ITextEditor textEditor;
    private Annotation annotation;

    public InstructionPointerContext(ITextEditor textEditor, Annotation annotation) {
        setTextEditor(textEditor);
        setAnnotation(annotation);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof InstructionPointerContext) {
            InstructionPointerContext context = (InstructionPointerContext) object;
            return getAnnotation().equals(context.getAnnotation());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getAnnotation().hashCode();
    }

    private void setTextEditor(ITextEditor textEditor) {
        this.textEditor = textEditor;
    }

    public ITextEditor getTextEditor() {
        return textEditor;
    }

    private void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    public Annotation getAnnotation() {
        return annotation;
    }
}
