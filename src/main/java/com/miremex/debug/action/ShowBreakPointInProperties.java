package com.miremex.debug.action;

import com.miremex.application.MireMexUIPlugin;
import com.miremex.codegen.markup.ISourceMarker;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.objectmodel.support.indication.Indicator;
import com.miremex.objectmodel.support.indication.IndicatorManager;
import com.miremex.views.modeltree.commands.CommandUtil;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PartInitException;

public class ShowBreakPointInProperties extends SingleSelectionAction<StoredBreakpoint> {

	public ShowBreakPointInProperties() {
		super(StoredBreakpoint.class);
	}

	@Override
	protected void run(StoredBreakpoint breakpoint) {

		try {
			JavaResource javaResource = breakpoint.getElement().getJavaResource(0);
			
			IDocument document = javaResource.getMasterDocument();
			
			ISourceMarker marker = javaResource.getMarkers().find(breakpoint.getElement(), breakpoint.getPropertyName());
			// Without a marker for this element and property there is no base offset, so nothing
			// is shown.
			if (marker == null) {
				return;
			}
			int baseOffset = marker.getPosition().getOffset();

			// UI lines are 1-based, documents are 0-based
			int line = breakpoint.getAbsoluteLine(0) - 1;

			int lineOffset = document.getLineOffset(line);
			int lineLength = document.getLineLength(line);

			// relative position of line start
			int startOfLine = lineOffset - (baseOffset + 1);

			String newLineSeparator = document.getLineDelimiter(line);
			// Drops the line's own delimiter (2 chars for "\r\n", none on the last line) so the
			// highlighted length excludes the line ending.
			int realLineLength = lineLength - (newLineSeparator != null ? newLineSeparator.length() : 0);
			
			
			Indicator indicator = new Indicator(breakpoint.getElement(), breakpoint.getPropertyName(), -100, -100, startOfLine, realLineLength);
			IndicatorManager.setActiveIndicator(indicator);

			// The properties view is opened and the element selected only when the indicator
			// resolves to a property location.
			if (indicator.hasPropertyLocation()) {
				MireMexUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.PropertySheet");
				StructuredSelection sel = new StructuredSelection(breakpoint.getElement());
				CommandUtil.getTreeView().setSelection(sel);
			}
			
		} catch (BadLocationException e) {
			e.printStackTrace();
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
}
