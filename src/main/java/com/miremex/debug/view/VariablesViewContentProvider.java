/*
 * Supplies a debug variables tree. A suspended Java stack frame yields its variables, a variable
 * yields the variables of its value, and a value yields its own variables, with each list passed
 * through VariableFilter. getElements reuses getChildren, so the viewer input itself is the root,
 * and parents are not tracked. A DebugException is printed and treated as having no children.
 */
package com.miremex.debug.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class VariablesViewContentProvider implements ITreeContentProvider {

	/**
	 * Shared empty result, returned whenever there is nothing to show.
	 */
	private final IVariable[] emptyVariables = new IVariable[0];
	private final VariableFilter filter = new VariableFilter();

	@Override
	public Object[] getChildren(Object parentElement) {

		IVariable[] vs = emptyVariables;
		try {
			if ( parentElement instanceof IJavaStackFrame) {
				IJavaStackFrame frame = (IJavaStackFrame) parentElement;
				// A frame that is running or has no variables gives the empty result.
				if ( frame.isSuspended()  && frame.hasVariables() ) {
					vs = frame.getVariables();
				}
			} else if ( parentElement instanceof IVariable) {
				IValue v = ( (IVariable) parentElement ).getValue();
				if ( v.hasVariables() ) {
					vs = v.getVariables();
				}
			} else if ( parentElement instanceof IValue ) {
				IValue parent = ((IValue) parentElement);
				if ( parent.hasVariables() ) {
					vs = parent.getVariables();
				}
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}

		if ( vs.length > 0 ) {
			List<IVariable> res = new ArrayList<IVariable>(vs.length);
			for ( IVariable v : vs ) {
				if ( filter.accept(v) ) {
					res.add(v);
				}
			}
			// A new array is built only when the filter dropped something; otherwise the array
			// from the debug model is returned as it came.
			if ( res.size() < vs.length ) {
				vs = res.toArray(new IVariable[res.size()]);
			}
			return vs;
		}
		return vs;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		IVariable[] vs = emptyVariables;
		try {
			if ( element instanceof IJavaStackFrame) {		
				IJavaStackFrame frame = (IJavaStackFrame )element;
				if ( frame.isSuspended() && frame.hasVariables() ) {
					vs = frame.getVariables();
				} else {
					return false;
				}
			} else if (element instanceof IVariable) {
				IValue v = ( (IVariable) element ).getValue();
				if ( v.hasVariables() ) {
					vs = v.getVariables();			
				} else {
					return false;
				}
			} else if ( element instanceof IValue ) {
				// A bare value answers with the unfiltered hasVariables, whereas frames and
				// variables count only children that pass the filter.
				return ( (IValue) element ).hasVariables();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}

		// Stops at the first child the filter accepts. An element of any other type keeps the
		// empty array and gives false.
		for ( IVariable v : vs ) {
			if ( filter.accept( v ) ) {
				return true;
			}
		}
		return false;
	}


	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
