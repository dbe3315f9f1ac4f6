/*
 * Opens the Java editor for a selected breakpoint's element and scrolls to the breakpoint, whose
 * line is stored relative to its source marker.
 */
package com.miremex.debug.action;

import com.miremex.actions.showin.ShowInJavaEditorAction;
import com.miremex.codegen.markup.ISourceMarker;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.objectmodel.elements.experiment.CustomExperiment;
import com.miremex.objectmodel.elements.experiment.RLExperiment;
import com.miremex.views.fulljava.JavaEditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.PlatformUI;

public class ShowBreakpointAction extends SingleSelectionAction<StoredBreakpoint> {

	public ShowBreakpointAction() {
		super(StoredBreakpoint.class);
	}

	@Override
	protected void run(StoredBreakpoint breakpoint) {
		JavaEditor javaEditor = ShowInJavaEditorAction.openJavaEditor(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), 
				breakpoint.getElement(), null);

		if(javaEditor != null) {
			// Reads index 1 of the primary element's Java resources, matching the check in
			// isItemSupported.
			JavaResource resource = breakpoint.getPrimaryElement().getJavaResource(1);
			ISourceMarker marker = resource.getMarkers().find(breakpoint.getElement(), breakpoint.getPropertyName());		
			// Without a marker the editor stays open but nothing is revealed.
			if(marker != null) {
				try {
					int lineOfMarker = resource.getMasterDocument().getLineOfOffset(marker.getPosition().offset);
					int breakpointLine = lineOfMarker + breakpoint.getLine();
					javaEditor.revealLine(breakpointLine, true, true);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	@Override
	protected boolean isItemSupported(StoredBreakpoint breakpoint) {
		// Excludes CustomExperiment and RLExperiment elements even when the index-1 resource file
		// is generated.
		return breakpoint.getPrimaryElement().getJavaResource(1).isFileGenerated() && !(breakpoint.getElement() instanceof CustomExperiment) 
				&& !(breakpoint.getElement() instanceof RLExperiment);
	}
}
