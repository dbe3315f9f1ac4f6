/*
 * Turns a StoredBreakpoint into JDT breakpoint marker attributes and builds JDT watchpoints and
 * line breakpoints from it. Both create methods resolve the element's compilation unit in
 * development mode and pass the map from createAttributes to the JDT constructor. They then set
 * the suspend policy and enabled state again through applySafely.
 */
package com.miremex.debug.breakpoints;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ErrorHandlingUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaWatchpoint;

class BreakpointSupport {

    // JavaWatchpoint attrs
    static final String FIELD_NAME_KEY = "org.eclipse.jdt.debug.core.fieldName";
    /**
     * These watchpoint keys are looked up in a stored breakpoint's type attributes by
     * createWatchpoint.
     */
    static final String ACCESS_KEY = "org.eclipse.jdt.debug.core.access";
    static final String MODIFICATION_KEY = "org.eclipse.jdt.debug.core.modification";
    static final String AUTO_DISABLED_KEY = "org.eclipse.jdt.debug.core.auto_disabled";

    /**
     * ModelLineBreakpoint.create reads this type attribute as the descriptor's property name.
     */
    static final String PROPERTY_NAME_KEY = "PropertyName";
    static final String SUSPEND_POLICY_KEY = "org.eclipse.jdt.debug.core.suspendPolicy";

    /**
     * A two-argument setter that may throw a checked CoreException, so method references such as
     * JavaBreakpoint::setEnabled can be passed to applySafely.
     */
    @FunctionalInterface
    static interface CoreExceptionSetter<T, R, E extends CoreException> {
        void apply(T t, R r) throws E;
    }

    /**
     * Builds a new map on each call. The type attributes are added last, so any key they share
     * with the ones set above replaces that value.
     */
    static Map<String, Object> createAttributes(StoredBreakpoint b) {
	Map<String, Object> attrs = new HashMap<>();
	attrs.put("org.eclipse.debug.core.id", "org.eclipse.jdt.debug");
	attrs.put("org.eclipse.jdt.debug.core.typeName", b.getJavaClassName());
	attrs.put("org.eclipse.debug.core.enabled", b.isEnabled());
	attrs.put(BreakpointSupport.SUSPEND_POLICY_KEY, StoredBreakpoint.SuspendPolicy.getRuntimeValue(b.getSuspendPolicy()));

	if (b.isTriggerPoint()) {
	    attrs.put("org.eclipse.debug.core.triggerpoint", true);
	}

	// A hit count of zero or less is left out, so the breakpoint has no hit count.
	if (b.getHitCount() > 0) {
	    attrs.put("org.eclipse.jdt.debug.core.hitCount", b.getHitCount());
	}

	// The condition keys are written only when the condition is enabled. The condition text is
	// added only when it is non-null and not blank.
	if (b.isConditionEnabled()) {
	    attrs.put("org.eclipse.jdt.debug.core.conditionEnabled", true);
	    attrs.put("org.eclipse.jdt.debug.core.conditionSuspendOnTrue", b.isConditionSuspendOnTrue());

	    String condition = b.getCondition();
	    if (condition != null && !condition.isBlank()) {
		attrs.put("org.eclipse.jdt.debug.core.condition", condition);
	    }
	}
	
	//add the breakpoint's type-specific attributes
	attrs.putAll(b.getTypeAttributes());
	return attrs;
    }

    static void createWatchpoint(StoredBreakpoint b) throws CoreException {
	OMAbstractModelElement element = b.getElement();
	// Uses development mode, whereas ModelLineBreakpoint.create resolves the file in build mode.
	JavaResource res = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_DEVELOPMENT);
	IResource cu = res.getCompilationUnit().getResource();
	// A missing field name falls back to an empty string.
	String variableName = b.getTypeAttributes().getOrDefault(BreakpointSupport.FIELD_NAME_KEY, "");
	// Access and modification default to "true", so a watchpoint stored without them breaks on
	// both reads and writes. Boolean.parseBoolean turns any other text, apart from "true" in any
	// case, into false.
	String access = b.getTypeAttributes().getOrDefault(BreakpointSupport.ACCESS_KEY, "true");
	String modification = b.getTypeAttributes().getOrDefault(BreakpointSupport.MODIFICATION_KEY, "true");
	
	JavaWatchpoint w = new JavaWatchpoint(cu, b.getJavaClassName(), variableName, b.getLine(), b.getCharStart(), b.getCharEnd(), b.getHitCount(), true, createAttributes(b));

	// Setter failures are logged and skipped, so a failing suspend-policy call does not stop the
	// enabled, access and modification calls that follow.
	applySafely(w, JavaBreakpoint::setSuspendPolicy, StoredBreakpoint.SuspendPolicy.getRuntimeValue(b.getSuspendPolicy()));
	applySafely(w, JavaWatchpoint::setEnabled, b.isEnabled());
	applySafely(w, JavaWatchpoint::setAccess, Boolean.parseBoolean(access));
	applySafely(w, JavaWatchpoint::setModification, Boolean.parseBoolean(modification));
    }
    


    static void createLineBreakpoint(StoredBreakpoint b) throws CoreException {
	
	OMAbstractModelElement element = b.getElement();
	JavaResource res = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_DEVELOPMENT);
	IResource cu = res.getCompilationUnit().getResource();
	JavaLineBreakpoint lb = new JavaLineBreakpoint(cu, b.getJavaClassName(), b.getLine(), b.getCharStart(), b.getCharEnd(), b.getHitCount(), true, createAttributes(b));
	applySafely(lb, JavaBreakpoint::setSuspendPolicy, StoredBreakpoint.SuspendPolicy.getRuntimeValue(b.getSuspendPolicy()));
	applySafely(lb, JavaBreakpoint::setEnabled, b.isEnabled());

    }
    
    /**
     * Runs the setter on the item and passes a CoreException to ErrorHandlingUtils.log instead of
     * rethrowing it. The caller never sees that failure, but unchecked exceptions still propagate.
     */
    static <T, R> void applySafely(T item, CoreExceptionSetter<T, R, CoreException> setter, R value) {
	try {
	    setter.apply(item, value);
	} catch (CoreException e) {
	    ErrorHandlingUtils.log(e);
	}
    }



}
