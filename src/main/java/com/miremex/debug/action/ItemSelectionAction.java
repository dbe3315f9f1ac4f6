package com.miremex.debug.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Base implementation for such actions which enabled state depends on view's selection.
 * Actions accept T items, i.e. all items in view must be of type T.
 *
 * @param <T> - type of items which view contains
 */
abstract class ItemSelectionAction<T> extends Action implements ISelectionChangedListener {
	
	protected final Class<T> itemClass;
	
	protected ItemSelectionAction(Class<T> partItemClass) {
		// The class is needed for the runtime type check in isObjectSupported, which the erased
		// type parameter cannot do.
		if (partItemClass == null) {
			throw new IllegalArgumentException();
		}
		
		this.itemClass = partItemClass;
	}
	
	@Override
	public final void selectionChanged(SelectionChangedEvent event) {
		// Final, so every subclass ties the enabled state to the result of processSelection.
		setEnabled(processSelection(event.getSelection()));
	}
	
	protected abstract boolean processSelection(ISelection selection);
	
	protected final boolean isObjectSupported(Object itemObject) {
		// The cast is reached only after isInstance succeeds, so isItemSupported never receives an
		// object of another type.
		return itemClass.isInstance(itemObject) && isItemSupported((T) itemObject);
	}
	
	/**
	 * By default, any instance of the item class is accepted.
	 */
	protected boolean isItemSupported(T component) {
		return true;
	}

}
