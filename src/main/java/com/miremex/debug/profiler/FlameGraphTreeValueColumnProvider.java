/*
 * Supplies value column text and background for tree rows: a formatted byte count or a two-decimal
 * percent, relative or absolute as set at construction, shaded by that percent.
 */
package com.miremex.debug.profiler;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class FlameGraphTreeValueColumnProvider extends ColumnLabelProvider {

	private final boolean showBytes;
	private boolean relative;

	public FlameGraphTreeValueColumnProvider(boolean relative, boolean showBytes) {
		this.relative = relative;
		this.showBytes = showBytes;
	}

	@Override
	public String getText(Object element) {
		if(element == null) {
			return "";
		}
		FlameGraphNode node = (FlameGraphNode)element;
		if (showBytes) {
			return String.format("%s", formatBytes(node.getValue()));
		} else {
			return String.format("%.2f", relative ? node.getRelativePercent() : node.getPercent());
		}
	}

	// Formats a byte count with binary prefixes (KiB, MiB, ...)
	private static String formatBytes(long bytes) {
		// Long.MIN_VALUE has no positive absolute value, so it maps to Long.MAX_VALUE; counts
		// under 1024 print as plain bytes with their sign.
		long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
		if (absB < 1024) {
			return bytes + " B";
		}
		long value = absB;
		CharacterIterator iterator = new StringCharacterIterator("KMGTPE");
		// After k passes, value is the count shifted right by 10k and the iterator sits on letter
		// k of KMGTPE, counting from zero. The final division by 1024.0 then shows the count in
		// units of 1024 to the power k + 1.
		for (int i = 40; i >= 0 && absB > (1152865209611504844L >> i); i -= 10) {
			value >>= 10;
			iterator.next();
		}
		value *= Long.signum(bytes);
		return String.format("%.1f %ciB", value / 1024.0, iterator.current());
	}

	@Override
	public Color getBackground(Object element) {
		Display display = Display.getCurrent();
		FlameGraphNode node = (FlameGraphNode)element;
		float percent = relative ? node.getRelativePercent() : node.getPercent();
		// A percent of exactly 75 is yellow and exactly 50 gets no color; null keeps the viewer's
		// default.
		if(percent > 75) {
			return display.getSystemColor(SWT.COLOR_RED);
		}
		if(percent > 50) {
			return display.getSystemColor(SWT.COLOR_YELLOW);
		}
		return null;
	}

}
