/*
 * Provides a Java-partitioned source viewer for typing a breakpoint condition, placed inside the
 * property page it is given. The constructor loads the breakpoint's current condition into a new
 * document, adds a document listener and prepares a content-assist handler. setEnabled binds that
 * handler through the workbench handler service when enabling and releases it when disabling.
 * Every document change and every enable toggle runs valueChanged, which asks the page to add or
 * remove the empty-condition error in the page's shared error list. dispose detaches the listener
 * and disposes the viewer.
 */
package com.miremex.debug.ui;

import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.ui.DebugMessages;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.JDISourceViewer;
import org.eclipse.jdt.internal.debug.ui.contentassist.JavaDebugContentAssistProcessor;
import org.eclipse.jdt.internal.debug.ui.display.DisplayViewerConfiguration;
import org.eclipse.jdt.ui.text.IJavaPartitions;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Edits a breakpoint condition.
 */
public class BreakpointConditionEditor {
	private JDISourceViewer sourceViewer;
	private IContentAssistProcessor fContentAssistProcessor;
	/**
	 * Text seen at the last valueChanged call; it is replaced only when the document text differs
	 * from it.
	 */
	private String fLastCondition;
	private String fEmptyConditionMessage;
	/**
	 * Owning page: it supplies the breakpoint and the character-to-pixel sizing, and it holds the
	 * error-message list this editor adds to and removes from.
	 */
	private StoredBreakPointPropertyPage propertyPage;
	private StoredBreakpoint breakpoint;

	private IHandlerService handlerService;
	private IHandler contentAssistHandler;
	private IHandlerActivation handlerActivation;
	private IDocumentListener documentListener;

	public BreakpointConditionEditor(Composite parent, StoredBreakPointPropertyPage page) {
		propertyPage = page;
		breakpoint = propertyPage.getBreakpoint();
		String condition = breakpoint.getCondition();
		fEmptyConditionMessage = DebugMessages.emptyConditionMessage;
		fLastCondition = StoredBreakPointPropertyPage.EMPTY_STRING;

		// Created with no vertical ruler (null), with both scroll bars and a border.
		sourceViewer = new JDISourceViewer(parent, null, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		sourceViewer.setInput(parent);
		IDocument document = new Document();
		// Installs the Java partitioner on the document before the viewer receives it, so the text
		// is split into Java partitions when the viewer shows it.
		JDIDebugUIPlugin.getDefault().getJavaTextTools().setupJavaDocumentPartitioner(document, IJavaPartitions.JAVA_PARTITIONING);
		fContentAssistProcessor = new JavaDebugContentAssistProcessor(null);
		sourceViewer.configure(new DisplayViewerConfiguration());
		sourceViewer.setEditable(true);
		// A breakpoint with no condition starts with an empty document rather than null, so
		// getCondition returns text from the first call.
		document.set((condition == null) ? StoredBreakPointPropertyPage.EMPTY_STRING : condition);
		sourceViewer.setDocument(document);
		// Undo history is limited to 10 edits and records nothing until it is connected to the
		// viewer.
		sourceViewer.setUndoManager(new TextViewerUndoManager(10));
		sourceViewer.getUndoManager().connect(sourceViewer);
		documentListener = new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				valueChanged();
			}
		};
		// Every edit, including undo and redo, re-runs validation through valueChanged.
		sourceViewer.getDocument().addDocumentListener(documentListener);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred size of 10 character rows by 40 columns, converted with the page's font
		// metrics.
		gridData.heightHint = propertyPage.convertHeightInCharsToPixels(10);
		gridData.widthHint = propertyPage.convertWidthInCharsToPixels(40);
		sourceViewer.getControl().setLayoutData(gridData);

		// Opens the viewer's proposal popup; it is bound to the standard content-assist command
		// only between setEnabled(true) and setEnabled(false).
		contentAssistHandler = new AbstractHandler() {
			public Object execute(ExecutionEvent event) throws org.eclipse.core.commands.ExecutionException {
				sourceViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
				return null;
			}
		};
		handlerService = PlatformUI.getWorkbench().getAdapter(IHandlerService.class);
	}

	/**
	 * Returns the document text untrimmed, so a whitespace-only condition comes back as is.
	 */
	public String getCondition() {
		return sourceViewer.getDocument().get();
	}

	/**
	 * A read-only editor never reports an error. An editable one adds the empty-condition message
	 * when the trimmed text is empty and removes it otherwise: "  " trims to length 0 and adds the
	 * error, while "x > 0" removes it.
	 */
	protected void refreshValidState() {
		if (!sourceViewer.isEditable()) {
			propertyPage.removeErrorMessage(fEmptyConditionMessage);
			return;
		}
		String text = sourceViewer.getDocument().get();
		if (text != null && text.trim().length() > 0) {
			propertyPage.removeErrorMessage(fEmptyConditionMessage);
		} else {
			propertyPage.addErrorMessage(fEmptyConditionMessage);
		}
	}

	/**
	 * Enabling restores the viewer colours, focuses the text and binds content assist. Disabling
	 * paints the system widget background and releases the stored activation if there is one.
	 * valueChanged then runs in both cases, so disabling drops the empty-condition error.
	 */
	public void setEnabled(boolean enabled) {
		sourceViewer.setEditable(enabled);
		sourceViewer.getTextWidget().setEnabled(enabled);
		if (enabled) {
			sourceViewer.updateViewerColors();
			sourceViewer.getTextWidget().setFocus();
			handlerActivation = handlerService.activateHandler("org.eclipse.ui.edit.text.contentAssist.proposals", contentAssistHandler);
		} else {
			Color color = sourceViewer.getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			sourceViewer.getTextWidget().setBackground(color);
			if (handlerActivation != null)
				handlerService.deactivateHandler(handlerActivation);
		}
		valueChanged();
	}

	protected void valueChanged() {
		String text = sourceViewer.getDocument().get();
		if (!text.equals(fLastCondition)) {
			fLastCondition = text;
		}
		refreshValidState();
	}

	/**
	 * Releases the content-assist activation only while the viewer is editable, and removes the
	 * listener before the viewer and its document go away.
	 */
	public void dispose() {
		if (sourceViewer.isEditable()) {
			handlerService.deactivateHandler(handlerActivation);
		}
		sourceViewer.getDocument().removeDocumentListener(documentListener);
		sourceViewer.dispose();
	}
}
