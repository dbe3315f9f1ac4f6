/*
 * Adapts a FlameGraphNode tree to a JFace tree viewer; children come from getChildren, so each
 * lookup also re-sorts that node's list by percent.
 */
package com.miremex.debug.profiler;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class FlameGraphTreeContentProvider implements ITreeContentProvider {

	@Override
	public boolean hasChildren(Object element) {
		FlameGraphNode node = (FlameGraphNode)element;
		if(node.getChildren().size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public Object getParent(Object element) {
		FlameGraphNode node = (FlameGraphNode)element;
		return node.getParent();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// A node as input shows its children as top rows, so the root itself is not displayed; any
		// other input must be an Object array.
		if(inputElement instanceof FlameGraphNode) {
			return getChildren(inputElement);
		}
		return (Object[])inputElement;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return ((FlameGraphNode)parentElement).getChildren().toArray();
	}

}
