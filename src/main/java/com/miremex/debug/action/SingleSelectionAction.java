package com.miremex.debug.action;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Common logic for such actions which enabled state depends on view's selection.
 * Actions accept T items, i.e. all items in view must be of type T.
 *
 * @param <T> - type of items which view contains
 */
abstract class SingleSelectionAction<T> extends ItemSelectionAction<T> {
	
	private T selectedItem;
	
	protected SingleSelectionAction(Class<T> itemClass) {
		super(itemClass);
	}
	
	@Override
	public void run() {
		// Reached when run() is invoked without a valid single item. The action disables itself
		// instead of running.
		if (selectedItem == null) {
			System.err.println(getClass().getSimpleName() + ".run(): currentSelection == null");
			setEnabled(false);
			return;
		}
		
		run(selectedItem);
	}
	
	protected abstract void run(T item);
	
	protected boolean processSelection(ISelection selection) {
		IStructuredSelection structuredSelection = selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null;
		// Requires exactly one element of a supported type. An empty, multiple, unsupported or
		// non-structured selection clears the item.
		selectedItem = structuredSelection != null && structuredSelection.size() == 1 && isObjectSupported(structuredSelection.getFirstElement()) ? (T) structuredSelection.getFirstElement() : null;
		
		if (selectedItem != null) {
			return true;
		}
		
		return false;
	}
}
