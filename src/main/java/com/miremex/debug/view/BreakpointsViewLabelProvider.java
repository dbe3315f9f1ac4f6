/*
 * Builds the icon and label of each row in the breakpoints viewer and of the DebugManager node,
 * and leaves every other element to ViewLabelProvider. Both icon and text reflect the same
 * condition and enabled tests, so the two stay in step.
 */
package com.miremex.debug.view;

import com.miremex.debug.DebugManager;
import com.miremex.debug.breakpoints.StoredBreakpoint;
import com.miremex.ui.DebugMessages;
import com.miremex.util.PropertyNameFormatter;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.swt.graphics.Image;

public class BreakpointsViewLabelProvider extends ViewLabelProvider {

	@Override
	public Image getImage(Object element) {

		if (element instanceof StoredBreakpoint) {

			StoredBreakpoint breakpoint = (StoredBreakpoint)element;

			// Suffixes are appended in a fixed order, e.g. a conditional, disabled breakpoint
			// while the platform skips breakpoints gives
			// icons/obj16/breakpointConditionalDisabledSkipped_obj.gif.
			String name = "icons/obj16/breakpoint";
			// Counts as conditional only when the condition is enabled and set; the text below
			// uses the same test.
			if (breakpoint.isConditionEnabled() && breakpoint.getCondition() != null)
				name += "Conditional";

			if (!breakpoint.isEnabled())
				name += "Disabled";

			// Skipped follows the Eclipse debug platform's global breakpoint switch, not the state
			// of a single breakpoint.
			if (!DebugPlugin.getDefault().getBreakpointManager().isEnabled())
				name += "Skipped";

			return getImage(name + "_obj.gif");
		} else if (element instanceof DebugManager) {
			return getImage("icons/eview16/Breakpoints_view.gif");
		}

		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {

		if (element instanceof StoredBreakpoint) {

			StoredBreakpoint breakpoint = (StoredBreakpoint) element;

			// The line part always appears; the optional parts follow in a fixed order: hit count
			// only when above zero, then VM suspend policy, conditional, disabled, and not
			// generated when the primary element's Java resource is not generated.
			String report = " [" + DebugMessages.line + " " + breakpoint.getLine() + "]";

			return breakpoint.getElement().getName()
					+ " : " + breakpoint.getElement().getObjectTypeName()
					+ " - " + PropertyNameFormatter.format(breakpoint.getPropertyName())
					+ report
					+ (breakpoint.getHitCount() > 0 ? (" [" + DebugMessages.hitCount + " " + breakpoint.getHitCount() + "]") : "")
					+ (breakpoint.getSuspendPolicy() == StoredBreakpoint.SuspendPolicy.VM ? (" [" + DebugMessages.vmSuspendPolicy + "]") : "")
					+ (breakpoint.isConditionEnabled() && breakpoint.getCondition() != null ? (" [" + DebugMessages.conditional + "]") : "")
					+ (!breakpoint.isEnabled() ? (" (" + DebugMessages.disabled + ")") : "")
					+ (!breakpoint.getPrimaryElement().getJavaResource(1).isFileGenerated() ? (" [" + DebugMessages.notGenerated + "]") : "");

		} else if (element instanceof DebugManager) {
			return DebugMessages.breakpointsViewLabel;
		}



		return super.getText(element);
	}

}
