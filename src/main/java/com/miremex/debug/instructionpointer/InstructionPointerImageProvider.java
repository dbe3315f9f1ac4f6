/*
 * Gives the image of an instruction-pointer annotation straight from the annotation, so it uses no
 * image descriptor IDs and both descriptor methods return null.
 */
package com.miremex.debug.instructionpointer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;

public class InstructionPointerImageProvider implements IAnnotationImageProvider {

    @Override
    public Image getManagedImage(Annotation annotation) {
        // Any annotation routed here that is not an InstructionPointerAnnotation throws a
        // ClassCastException.
        InstructionPointerAnnotation ipAnnotation = (InstructionPointerAnnotation) annotation;
        return ipAnnotation.getImage();
    }

    @Override
    public String getImageDescriptorId(Annotation annotation) {
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor(String imageDescriptorId) {
        return null;
    }
}
