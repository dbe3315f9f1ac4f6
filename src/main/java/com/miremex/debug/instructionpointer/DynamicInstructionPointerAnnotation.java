/*
 * An editor annotation that marks a stack frame's position. Two annotations are equal exactly when
 * their frames are equal, and hashCode agrees. InstructionPointerManager's list removal therefore
 * finds an earlier entry for the same frame. A null frame makes equals and hashCode throw.
 */
package com.miremex.debug.instructionpointer;

import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jface.text.source.Annotation;

public class DynamicInstructionPointerAnnotation extends Annotation {

    private IStackFrame stackFrame;

    public DynamicInstructionPointerAnnotation(
            IStackFrame frame, 
            String annotationType,
            String text) {
        // Passes false for JFace's persistent flag.
        super(annotationType, false, text);
        stackFrame = frame;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof DynamicInstructionPointerAnnotation) {
            return getStackFrame().equals(((DynamicInstructionPointerAnnotation) object).getStackFrame());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getStackFrame().hashCode();
    }

    private IStackFrame getStackFrame() {
        return stackFrame;
    }
}
