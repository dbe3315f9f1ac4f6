/*
 * Maps stored label strings to breakpoint kinds. Any label that matches no constant gives UNKNOWN.
 */
package com.miremex.debug.breakpoints;

enum BreakpointType {

    UNKNOWN("Unknown"), 
    JAVA_LINE_BREAKPOINT("JavaLine"), 
    JAVA_WATCHPOINT("Watchpoint"), 
    PROPERTY_BREAKPOINT("Property");

    static BreakpointType fromLabel(String label) {
	for (BreakpointType bpt : BreakpointType.values()) {
	    // Needs an exact, case-sensitive match. A null label throws, because equals is called on
	    // it.
	    if (label.equals(bpt.getLabel())) {
		return bpt;
	    }
	}
	return UNKNOWN;
    }
    
    private final String label;

    BreakpointType(String label) {
	this.label = label;
    }

    public String getLabel() {
	return label;
    }


}
