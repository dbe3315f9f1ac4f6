/*
 * Orders breakpoints by the qualified name of their primary element, then by element, property
 * name and line. Anything that is not a breakpoint sorts before every breakpoint and ties with
 * other non-breakpoints.
 */
package com.miremex.debug.view;

import com.miremex.debug.breakpoints.StoredBreakpoint;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class BreakpointsViewSorter extends ViewerSorter {

    @Override
    public int compare(Viewer viewer, Object o1, Object o2) {

        if (!(o1 instanceof StoredBreakpoint)) {
            if (o2 instanceof StoredBreakpoint) {
                return -1;
            } else {
                return 0;
            }
        }
        if (!(o2 instanceof StoredBreakpoint)) {
            return 1;
        }

        StoredBreakpoint bp1 = (StoredBreakpoint)o1;
        StoredBreakpoint bp2 = (StoredBreakpoint)o2;

        // Compared by reference; two distinct primary elements with the same package-qualified
        // name compare as 0 here and do not fall through to the later keys.
        if (bp1.getPrimaryElement() != bp2.getPrimaryElement()) {
            return (bp1.getPrimaryElement().getModel().getJavaPackageName() + "." + bp1.getPrimaryElement().getName())
                    .compareTo(bp2.getPrimaryElement().getModel().getJavaPackageName() + "." + bp2.getPrimaryElement().getName());
        }
        if (bp1.getElement() != bp2.getElement()) {
            return bp1.getElement().compareTo(bp2.getElement());
        }
        int i = bp1.getPropertyName().compareTo(bp2.getPropertyName());
        if (i != 0) {
            return i;
        }
        return bp1.getLine() - bp2.getLine();
    }

}
