/*
 * Builds a workbench property page for a stored breakpoint. The page has read-only element,
 * property and line fields, an enabled check box and a hit-count field. It also has a condition
 * group holding a BreakpointConditionEditor with suspend-on-true and suspend-on-false radios, and
 * a thread or VM suspend-policy combo. createContents fills every control from the breakpoint, and
 * nothing is written back until performOk calls doStore. Errors from the hit-count field and the
 * condition editor go into one ordered message list; the newest message is shown, and the page is
 * valid only while the shown message is null.
 */
package com.miremex.debug.ui;

import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.ui.DebugMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page for editing a stored breakpoint.
 */
public class StoredBreakPointPropertyPage extends PropertyPage {
	private Button enabledButton;
	private Button hitCountButton;
	private Text hitCountText;
	/**
	 * Used as the empty hit-count text and as the starting text for a missing condition, here and
	 * in BreakpointConditionEditor.
	 */
	protected static final String EMPTY_STRING = "";
	/**
	 * Messages in the order they were last added; the last entry is the one displayed.
	 */
	protected List fErrorMessages;
	private Button conditionButton;
	private BreakpointConditionEditor conditionEditor;
	private Label conditionLabel;
	private Button suspendOnTrueButton;
	private Button suspendOnFalseButton;
	private Combo suspendPolicyCombo;

	public StoredBreakPointPropertyPage() {
		super();
		fErrorMessages = new ArrayList();
	}

	/**
	 * Creates the contents of this page.
	 * 
	 * @param parent the parent composite
	 * @return the control for this page
	 */
	protected Control createContents(Composite parent) {
		setTitle(DebugMessages.pageTitle);
		// Removes the Restore Defaults and Apply buttons, so changes reach the breakpoint only
		// through performOk.
		noDefaultAndApplyButton();

		Composite panel = createComposite(parent, 1);
		// add fields
		createLabels(panel);
		createEnabledButton(panel);
		createHitCountSection(panel);
		// Must run before anything calls setConditionControlsEnabled, because that method uses the
		// condition editor, label and radios created here.
		createConditionGroup(panel);
		createSuspendPolicyControls(panel);
		return panel;
	}

	/**
	 * Grid composite with no margins that fills horizontally, so nested rows line up with the
	 * outer page edge.
	 */
	protected Composite createComposite(Composite parent, int numColumns) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setFont(parent.getFont());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		composite.setLayoutData(gd);
		return composite;
	}

	/**
	 * Builds two-column label and value rows. A row is skipped when its value is null, and the
	 * line row appears only for a line above 0. Values sit in read-only text fields painted with
	 * the parent's background.
	 */
	protected void createLabels(Composite parent) {
		Composite panel = createComposite(parent, 2);
		StoredBreakpoint breakpoint = (StoredBreakpoint) getElement();
		String s = breakpoint.getElement().toString();
		if (s != null) {
			createLabel(panel, DebugMessages.elementLabel);
			createText(panel, SWT.READ_ONLY, s).setBackground(parent.getBackground());
		}
		s = breakpoint.getPropertyName();
		if (s != null) {
			createLabel(panel, DebugMessages.propertyLabel);
			createText(panel, SWT.READ_ONLY, s).setBackground(parent.getBackground());
		}
		int line = breakpoint.getLine();
		if (line > 0) {
			createLabel(panel, DebugMessages.lineLabel);
			createText(panel, SWT.READ_ONLY, String.valueOf(line))
					.setBackground(parent.getBackground());
		}
	}

	public static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setFont(parent.getFont());
		label.setText(text);
		GridData labelData = new GridData();
		labelData.horizontalSpan = 1;
		label.setLayoutData(labelData);
		return label;
	}

	public static Text createText(Composite parent, int style, String text) {
		Text t = new Text(parent, style);
		t.setFont(parent.getFont());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 1;
		t.setLayoutData(data);
		t.setText(text);
		return t;
	}

	protected void createEnabledButton(Composite group) {
		enabledButton = createCheckButton(group, DebugMessages.enabledLabel);
		enabledButton.setSelection(getBreakpoint().isEnabled());
	}

	/**
	 * Assumes the page element is a StoredBreakpoint; the cast throws ClassCastException for any
	 * other element.
	 */
	StoredBreakpoint getBreakpoint() {
		IAdaptable adaptable = getElement();
		return (StoredBreakpoint) adaptable;
	}

	public static Button createCheckButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK);
		button.setFont(parent.getFont());
		button.setSelection(false);
		if (label != null) {
			button.setText(label);
		}
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		button.setLayoutData(gd);
		setButtonDimensionHint(button);
		return button;
	}

	/**
	 * Acts only when GridData is already set, as createCheckButton and createRadioButton do just
	 * before calling it.
	 */
	public static void setButtonDimensionHint(Button button) {
		Object gd = button.getLayoutData();
		if (gd instanceof GridData) {
			((GridData) gd).widthHint = getButtonWidthHint(button);
			((GridData) gd).horizontalAlignment = SWT.FILL;
		}
	}

	/**
	 * Sets the dialog font first so both measurements use it. It then returns the larger of the
	 * standard dialog button width (dialog units converted to pixels) and the button's own
	 * preferred width, so a long label is not clipped.
	 */
	public static int getButtonWidthHint(Button button) {
		button.setFont(JFaceResources.getDialogFont());
		PixelConverter converter = new PixelConverter(button);
		int widthHint = converter.convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		return Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
	}

	/**
	 * Creates the control group for editing the hit count.
	 * 
	 * @param parent
	 *          the parent composite
	 */
	private void createHitCountSection(Composite parent) {
		Composite panel = createComposite(parent, 2);
		hitCountButton =
				createCheckButton(panel, DebugMessages.hitCountLabel);
		// Toggling the box enables or disables the field and re-validates it, so unchecking clears
		// any hit-count error.
		hitCountButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				hitCountText.setEnabled(hitCountButton.getSelection());
				validateHitCount();
			}
		});

		// A stored count of 0 or less means no hit count, so the box starts unchecked and the
		// field empty and disabled; a stored 5 checks the box and shows "5".
		int hitCount = getBreakpoint().getHitCount();
		String hitCountString = EMPTY_STRING;
		if (hitCount > 0) {
			hitCountString = Integer.toString(hitCount);
			hitCountButton.setSelection(true);
		} else {
			hitCountButton.setSelection(false);
		}
		hitCountText = createText(panel, SWT.SINGLE | SWT.BORDER, hitCountString);
		if (hitCount <= 0) {
			hitCountText.setEnabled(false);
		}
		hitCountText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateHitCount();
			}
		});
	}

	/**
	 * Checks the validity of the hit count specified by the user, and updates the error message.
	 */
	private void validateHitCount() {
		// With the box unchecked the field is ignored. Text that fails to parse keeps -1: "abc",
		// "", "0", "-2" and values beyond Integer.MAX_VALUE all add the error, while "3" removes
		// it.
		if (!hitCountButton.getSelection()) {
			removeErrorMessage(hitCountErrorMessage);
			return;
		}
		String text = hitCountText.getText();
		int hitCount = -1;
		try {
			hitCount = Integer.parseInt(text);
		} catch (NumberFormatException e) {
		}
		if (hitCount < 1) {
			addErrorMessage(hitCountErrorMessage);
		} else {
			removeErrorMessage(hitCountErrorMessage);
		}
	}

	/**
	 * Drops the message wherever it sits, then shows the newest remaining entry. When the list
	 * empties, addErrorMessage(null) clears the shown message and marks the page valid.
	 */
	protected void removeErrorMessage(String errorMessage) {
		fErrorMessages.remove(errorMessage);
		if (fErrorMessages.isEmpty()) {
			addErrorMessage(null);
		} else {
			addErrorMessage((String) fErrorMessages.get(fErrorMessages.size() - 1));
		}
	}

	/**
	 * Removing first keeps one copy of each message and moves a repeated message to the end so it
	 * becomes the shown one. The page is valid exactly when the shown message is null. Example:
	 * add A, then add B, and B is shown; remove B and A is shown again.
	 */
	protected void addErrorMessage(String errorMessage) {
		fErrorMessages.remove(errorMessage);
		fErrorMessages.add(errorMessage);
		setErrorMessage(errorMessage);
		setValid(errorMessage == null);
	}

	private static final String hitCountErrorMessage = DebugMessages.invalidHitCountMessage;

	/**
	 * Creates the group that allows to edit the condition.
	 * 
	 * @param composite -
	 *          parent composite
	 */
	private void createConditionGroup(Composite composite) {
		StoredBreakpoint breakpoint = getBreakpoint();
		String conditionMessage = DebugMessages.conditionalLabel;
		Group group = createGroup(composite, EMPTY_STRING, 1, 1, GridData.FILL_BOTH);
		conditionButton = createCheckButton(group, conditionMessage);
		conditionButton.setSelection(breakpoint.isConditionEnabled());
		conditionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setConditionControlsEnabled(conditionButton.getSelection());
			}
		});

		// The editor constructor calls back into this page for the breakpoint and for sizing, so
		// the group must exist first.
		conditionEditor = new BreakpointConditionEditor(group, this);
		String suspendOnTrueMessage = DebugMessages.suspendOnTrueLabel;
		String suspendOnFalseMessage = DebugMessages.suspendOnFalseLabel;
		conditionLabel = createLabel(group, DebugMessages.suspendWhenLabel);
		suspendOnTrueButton = createRadioButton(group, suspendOnTrueMessage);
		suspendOnFalseButton = createRadioButton(group, suspendOnFalseMessage);
		// Exactly one radio starts selected: true when the breakpoint suspends on true, false
		// otherwise.
		if (breakpoint.isConditionSuspendOnTrue()) {
			suspendOnTrueButton.setSelection(true);
		} else {
			suspendOnFalseButton.setSelection(true);
		}
		// Brings the editor, label and radios, and the editor's error state, in line with the
		// initial check-box state.
		setConditionControlsEnabled(conditionButton.getSelection());
	}

	/**
	 * fill is a GridData style constant such as GridData.FILL_BOTH, and hspan is the number of
	 * parent columns spanned.
	 */
	public static Group createGroup(Composite parent, String name, int numColumns, int hspan, int fill) {
		Group g = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout(numColumns, false);
		g.setLayout(layout);
		g.setText(name);
		g.setFont(parent.getFont());
		GridData gd = new GridData(fill);
		gd.horizontalSpan = hspan;
		g.setLayoutData(gd);
		return g;
	}

	/**
	 * Enabling the editor also re-validates it, so unchecking the condition box removes the
	 * empty-condition error.
	 */
	private void setConditionControlsEnabled(boolean enabled) {
		conditionEditor.setEnabled(enabled);
		conditionLabel.setEnabled(enabled);
		suspendOnTrueButton.setEnabled(enabled);
		suspendOnFalseButton.setEnabled(enabled);
	}

	/**
	 * Widened from protected to public so BreakpointConditionEditor can size its viewer in
	 * character units.
	 */
	@Override
	public int convertHeightInCharsToPixels(int chars) {
		return super.convertHeightInCharsToPixels(chars);
	}

	@Override
	public int convertWidthInCharsToPixels(int chars) {
		return super.convertWidthInCharsToPixels(chars);
	}

	/**
	 * Utility method that creates a radio button instance and sets the default layout data.
	 * 
	 * @param parent the parent for the new button
	 * @param label the label for the new button
	 * @return the newly-created button
	 */
	public static Button createRadioButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.RADIO);
		button.setFont(parent.getFont());
		if (label != null) {
			button.setText(label);
		}
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		button.setLayoutData(gd);
		setButtonDimensionHint(button);
		return button;
	}

	private void createSuspendPolicyControls(Composite composite) {
		Composite panel = createComposite(composite, 2);
		createLabel(panel, DebugMessages.suspendPolicyLabel);
		// The combo lists thread at index 0 and VM at index 1; VM is preselected, and any policy
		// other than THREAD shows as VM.
		boolean threadPolicy = getBreakpoint().getSuspendPolicy() == StoredBreakpoint.SuspendPolicy.THREAD;
		suspendPolicyCombo = new Combo(panel, SWT.BORDER | SWT.READ_ONLY);
		suspendPolicyCombo.add(DebugMessages.suspendThreadLabel);
		suspendPolicyCombo.add(DebugMessages.suspendVmLabel);
		suspendPolicyCombo.select(1);
		if (threadPolicy) {
			suspendPolicyCombo.select(0);
		}
	}

	/**
	 * Writes every control back to the breakpoint and always returns true.
	 */
	public boolean performOk() {
		doStore();
		return true;
	}

	/**
	 * Apply property values to the element.
	 */
	protected void doStore() {
		// Suspend policy, hit count and enabled state are written every time; the condition fields
		// are compared with the breakpoint and set only when they differ.
		StoredBreakpoint storedBreakpoint = getBreakpoint();
		storeSuspendPolicy(storedBreakpoint);
		storeHitCount(storedBreakpoint);
		storeEnabled(storedBreakpoint);
		if (conditionEditor != null) {
			boolean conditionEnabled = conditionButton.getSelection();
			String condition = conditionEditor.getCondition();
			boolean suspendOnTrue = suspendOnTrueButton.getSelection();

			if (storedBreakpoint.isConditionEnabled() != conditionEnabled) {
				storedBreakpoint.setConditionEnabled(conditionEnabled);
			}
			// condition is document text and is never null here, so a null stored condition counts
			// as changed and is replaced by the editor text, possibly "".
			if (!condition.equals(storedBreakpoint.getCondition())) {
				storedBreakpoint.setCondition(condition);
			}
			if (storedBreakpoint.isConditionSuspendOnTrue() != suspendOnTrue) {
				storedBreakpoint.setConditionSuspendOnTrue(suspendOnTrue);
			}
		}
	}

	private void storeEnabled(StoredBreakpoint storedBreakpoint) {
		boolean enable = enabledButton.getSelection();
		storedBreakpoint.setEnabled(enable);
	}

	/**
	 * Stores the hit count attribute of this breakpoint.
	 * 
	 * @param breakpoint breakpoint being edited
	 */
	private void storeHitCount(StoredBreakpoint breakpoint) {
		// -1 is stored when the box is unchecked or the text does not parse; createHitCountSection
		// treats any stored value of 0 or less as no hit count.
		int hitCount = -1;
		if (hitCountButton.getSelection()) {
			try {
				hitCount = Integer.parseInt(hitCountText.getText());
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		breakpoint.setHitCount(hitCount);
	}

	private void storeSuspendPolicy(StoredBreakpoint breakpoint) {
		StoredBreakpoint.SuspendPolicy policy = StoredBreakpoint.SuspendPolicy.VM;
		// Reverses the combo order: index 0 maps to THREAD and any other index to VM.
		if (suspendPolicyCombo.getSelectionIndex() == 0) {
			policy = StoredBreakpoint.SuspendPolicy.THREAD;
		}
		breakpoint.setSuspendPolicy(policy);
	}

}
