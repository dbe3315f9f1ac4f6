/*
 * Stand-in for the MireMex core (com.miremex.core): the editor of generated Java code. While open
 * it is registered with the debugger's Java editor registry.
 */
package com.miremex.views.fulljava;

import com.miremex.actions.model.AbstractRunAction;
import com.miremex.actions.model.IDebugSupport;
import com.miremex.util.ErrorHandlingUtils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;

public class JavaEditor extends TextEditor {

	public static final String ID = "com.miremex.views.fulljava.JavaEditor";

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		IDebugSupport debugSupport = AbstractRunAction.getDebugSupport();
		if (debugSupport != null) {
			debugSupport.getJavaEditorRegistry().registerJavaEditor(this, ((IFileEditorInput) input).getFile().getFullPath());
		}
	}

	@Override
	public void dispose() {
		IDebugSupport debugSupport = AbstractRunAction.getDebugSupport();
		if (debugSupport != null) {
			debugSupport.getJavaEditorRegistry().unregisterJavaEditor(this);
		}
		super.dispose();
	}

	/**
	 * @param line 0-based line
	 * @param select whether the line is selected too
	 * @param activate whether the editor is activated
	 */
	public void revealLine(int line, boolean select, boolean activate) {
		try {
			IRegion region = getDocumentProvider().getDocument(getEditorInput()).getLineInformation(line);
			selectAndReveal(region.getOffset(), select ? region.getLength() : 0);
			if (activate) {
				getSite().getPage().activate(this);
			}
		} catch (BadLocationException e) {
			ErrorHandlingUtils.log(e);
		}
	}
}
