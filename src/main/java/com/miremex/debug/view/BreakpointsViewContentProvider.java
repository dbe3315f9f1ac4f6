/*
 * Gives the breakpoints viewer a flat content model: when the input is the breakpoint manager, its
 * breakpoints are the top-level elements, and no element has children.
 */
package com.miremex.debug.view;

import com.miremex.debug.DebugManager;
import com.miremex.debug.breakpoints.CustomBreakpointManager;
import com.miremex.debug.breakpoints.StoredBreakpoint;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BreakpointsViewContentProvider implements ITreeContentProvider {

    /**
     * One shared empty array is returned for every element that is not the manager.
     */
    private final StoredBreakpoint[] emptyChildren = new StoredBreakpoint[0];

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof CustomBreakpointManager)
            return ((CustomBreakpointManager) parentElement).getBreakpoints();
        return emptyChildren;
    }

    @Override
    public Object getParent(Object element) {
        // Breakpoints report the DebugManager singleton as their parent, not the breakpoint
        // manager used as the input.
        if (element instanceof StoredBreakpoint)
            return DebugManager.getInstance();
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Always false, so the tree never offers to expand a breakpoint.
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // A non-manager input therefore yields an empty view.
        return getChildren(inputElement);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

}
