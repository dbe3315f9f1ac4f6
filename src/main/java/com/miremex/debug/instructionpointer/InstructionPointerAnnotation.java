/*
 * Adds an image to the frame-marker annotation. InstructionPointerImageProvider hands this image
 * out for drawing, and equality still depends only on the stack frame.
 */
package com.miremex.debug.instructionpointer;

import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.swt.graphics.Image;

public class InstructionPointerAnnotation extends DynamicInstructionPointerAnnotation {

    private Image image;

    public InstructionPointerAnnotation(
            IStackFrame frame, 
            String annotationType, 
            String text, 
            Image image) {
        super(frame, annotationType, text);
        this.image = image;
    }

    /**
     * Protected, but being in the same package lets InstructionPointerImageProvider call it.
     */
    protected Image getImage() {
        return image;
    }
}
