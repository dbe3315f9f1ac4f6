package com.miremex.debug.action;

import java.lang.reflect.Array;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Common logic for such actions which enabled state depends on view's multi-selection.
 * Actions accept T items, i.e. all items in view must be of type T.
 *
 * @param <T> - type of items which view contains
 */
abstract class MultiSelectionAction<T> extends ItemSelectionAction<T> {

	private T[] selectedItems;

	protected MultiSelectionAction(Class<T> itemClass) {
		super(itemClass);
	}

	@Override
	public void run() {
		// A null array means the last selection was empty or contained an unsupported element.
		if (selectedItems == null) {
			System.err.println(getClass().getSimpleName() + ".run(): multiSelection == null");
			setEnabled(false);
			return;
		}
		
		run(selectedItems);
	}
	
	protected abstract void run(T[] items);
	
	@Override
	protected boolean processSelection(ISelection selection) {
		IStructuredSelection structuredSelection = selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null;
		
		T[] items = null;
		// An empty or non-structured selection leaves the items null, which disables the action.
		if (structuredSelection != null && !structuredSelection.isEmpty()) {
			// A generic T[] cannot be created directly. The runtime class yields an array of the
			// real element type, e.g. IWatchExpression[].
			items = (T[]) Array.newInstance(itemClass, structuredSelection.size());
			int i = 0;
			for (Object itemObject: structuredSelection) {
				// All or nothing: one unsupported element discards the whole selection instead of
				// acting on a subset.
				if (!isObjectSupported(itemObject)) {
					items = null;
					break;
				}
				
				items[i++] = (T) itemObject;
			}
		}
		
		selectedItems = items;
		if (selectedItems != null) {
			return true;
		}
		
		return false;
	}
}
