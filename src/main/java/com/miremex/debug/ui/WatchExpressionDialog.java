/*
 * Lets the user edit one watch expression's text in a modal JFace dialog. The constructor keeps
 * the expression and a flag for editing versus adding. configureShell picks the title from that
 * flag, createDialogArea fills a text field from the expression, and okPressed writes the field
 * back before the dialog closes.
 */
package com.miremex.debug.ui;

import com.miremex.ui.DebugMessages;

import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the text of a watch expression. OK sets the text on the expression, which evaluates it
 * again in its context; Cancel leaves the expression as it was.
 */
public class WatchExpressionDialog extends Dialog {

	private final IWatchExpression watchExpression;
	private final boolean editing;
	/**
	 * Created in createDialogArea, so it stays null until the dialog has been opened.
	 */
	private Text expressionText;

	/**
	 * @param editing true for an existing expression, false for a new one
	 */
	public WatchExpressionDialog(Shell parentShell, IWatchExpression watchExpression, boolean editing) {
		super(parentShell);
		this.watchExpression = watchExpression;
		this.editing = editing;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(editing ? DebugMessages.editWatchExpression : DebugMessages.addWatchExpression);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		expressionText = new Text(area, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertWidthInCharsToPixels(60);
		expressionText.setLayoutData(data);
		expressionText.setText(watchExpression.getExpressionText());
		// The whole current text is selected, so typing replaces it instead of appending.
		expressionText.selectAll();
		return area;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the field.
		watchExpression.setExpressionText(expressionText.getText());
		super.okPressed();
	}
}
