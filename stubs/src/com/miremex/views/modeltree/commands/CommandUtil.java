/*
 * Stand-in for the MireMex core (com.miremex.core): gives the model tree view. The stand-in has no
 * model tree; it answers a selection provider that keeps the selection given to it.
 */
package com.miremex.views.modeltree.commands;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class CommandUtil {

	private static final ISelectionProvider treeView = new ISelectionProvider() {
		private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();
		private ISelection selection = StructuredSelection.EMPTY;

		@Override
		public void setSelection(ISelection newSelection) {
			selection = newSelection;
			for (ISelectionChangedListener listener : listeners) {
				listener.selectionChanged(new SelectionChangedEvent(this, newSelection));
			}
		}

		@Override
		public ISelection getSelection() {
			return selection;
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.remove(listener);
		}
	};

	public static ISelectionProvider getTreeView() {
		return treeView;
	}
}
