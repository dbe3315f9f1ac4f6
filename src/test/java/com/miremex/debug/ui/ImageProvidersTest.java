/*
 * Checks that the ruler image providers reuse platform images. A breakpoint marker's annotation
 * gets the image the debug model presentation gives that breakpoint. A marker that is not a
 * breakpoint gets a different image, and gets the same instance on each call. An instruction
 * pointer annotation gets the image it was created with.
 */
package com.miremex.debug.ui;

import static com.miremex.debug.TestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.miremex.debug.DebugManager;
import com.miremex.debug.instructionpointer.InstructionPointerAnnotation;
import com.miremex.debug.instructionpointer.InstructionPointerImageProvider;
import com.miremex.objectmodel.elements.OMModel;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.junit.After;
import org.junit.Test;

/**
 * The images the editor ruler shows for breakpoints and instruction pointers.
 */
@SuppressWarnings("restriction")
public class ImageProvidersTest {

	@After
	public void tearDown() throws Exception {
		cleanUp();
	}

	@Test
	public void breakpointAndInstructionPointerImages() throws Exception {
		OMModel model = createModel();
		ui(() -> DebugManager.getInstance().getBreakpointToggler().toggleBreakpoint(main(model), "run", 1));
		IMarker breakpointMarker = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()[0].getMarker();
		// A problem marker on the same resource gives an annotation that is not a breakpoint; it
		// is deleted at the end.
		IMarker problem = breakpointMarker.getResource().createMarker(IMarker.PROBLEM);
		BreakpointImageProvider breakpoints = new BreakpointImageProvider();
		ui(() -> {
			Image presented = DebugUIPlugin.getModelPresentation().getImage(DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(breakpointMarker));
			assertSame(presented, breakpoints.getManagedImage(new MarkerAnnotation(breakpointMarker)));
			Image plain = breakpoints.getManagedImage(new MarkerAnnotation(problem));
			assertNotNull(plain);
			assertNotSame(presented, plain);
			// A second call on an equal annotation returns the same instance, not a newly created
			// image.
			assertSame(plain, breakpoints.getManagedImage(new MarkerAnnotation(problem)));
		});

		Image pointer = DebugUITools.getImage(IDebugUIConstants.IMG_OBJS_INSTRUCTION_POINTER_TOP);
		IJavaStackFrame frame = fake(IJavaStackFrame.class, Map.of());
		// The provider returns the image passed to the annotation, here the platform's top-frame
		// instruction pointer image.
		assertSame(pointer, new InstructionPointerImageProvider().getManagedImage(
				new InstructionPointerAnnotation(frame, "com.miremex.debug.currentIP", null, pointer)));
		problem.delete();
	}
}
