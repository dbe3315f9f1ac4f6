/*
 * A JDT line breakpoint tied to a model element. create resolves the generated Java file and the
 * qualified type name for a StoredBreakpoint, builds the marker attributes with BreakpointSupport
 * and attaches a BreakpointDescriptor. getAdapter uses that descriptor to give the breakpoint a
 * model-oriented label, and falls back to JDT's own label when no descriptor is set.
 */
package com.miremex.debug.breakpoints;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ErrorHandlingUtils;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jface.viewers.TreePath;

@SuppressWarnings("unchecked")
class ModelLineBreakpoint extends JavaLineBreakpoint {

    /**
     * When null, getAdapter's label provider falls back to JDT's default label.
     */
    private BreakpointDescriptor breakpointInfo;

    /**
     * Exposed only through isKeepAlive; create always passes true.
     */
    private boolean keepAlive;

    /**
     * Creates and registers a new line breakpoint for the given type at the given
     * line number.
     * 
     * @param resource                    file in which the breakpoint is located
     * @param qualifiedName               type in which the breakpoint is located
     * @param lineNumber                  line number of the breakpoint
     * @param attributes a map of attributes; "charStart", "charEnd" and the hit
     *                   count are read from it when present.
     */
    public ModelLineBreakpoint(IResource resource, String qualifiedName, int lineNumber, int suspendPolicy, BreakpointDescriptor breakpointInfo, boolean keepAlive, boolean isEnabled, Map<String, Object> attributes) throws CoreException {
        // Each optional attribute is cast to int only when present. An absent start or end becomes
        // -1, and an absent hit count becomes 0. A present value that is not an Integer fails with
        // a ClassCastException.
        super(resource, qualifiedName, lineNumber, attributes.get(IMarker.CHAR_START) != null ? (int) attributes.get(IMarker.CHAR_START) : -1, attributes.get(IMarker.CHAR_END) != null ? (int) attributes.get(IMarker.CHAR_END) : -1, attributes.get("org.eclipse.jdt.debug.core.hitCount") != null ? (int) attributes.get("org.eclipse.jdt.debug.core.hitCount") : 0, true, attributes);

        // These run after super, so they write over whatever enabled state and suspend policy the
        // attribute map held. Any CoreException they throw leaves the constructor.
        this.setEnabled(isEnabled);
        this.setSuspendPolicy(suspendPolicy);
        this.breakpointInfo = breakpointInfo;

        this.keepAlive = keepAlive;
    }

    public BreakpointDescriptor getBreakpointInfo() {
        return breakpointInfo;
    }

    public boolean isKeepAlive() {
	return keepAlive;
    }

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        // Only the label provider is replaced; every other adapter request goes to JDT.
        if (adapter.equals(IElementLabelProvider.class)) {
            return new BreakpointLabelProvider() {
                @Override
                protected String getLabel(TreePath path, IPresentationContext context, String columnId, int elementType) throws CoreException {
                    StringBuilder label = new StringBuilder("");

                    if (breakpointInfo != null) {
                        String modelName = breakpointInfo.getElement().getModel().getName();
                        String name = breakpointInfo.getElementName();
                        String propertyName = breakpointInfo.getPropertyName();
                        // getLineNumber reads the marker's line attribute, which create fills with
                        // the stored line.
                        Integer lineNumber = getLineNumber();

                        label.append(modelName).append(" - ");
                        label.append(name).append(" [");
                        label.append(propertyName);
                        label.append(": ").append(lineNumber);
                        label.append("]");
                        return label.toString();
                    }

                    return super.getLabel(path, context, columnId, elementType);
                }
            };
        }
        return super.getAdapter(adapter);
    }
    
    /**
     * Logs and returns null when looking up the build-mode Java resource throws a
     * NullPointerException, so callers must check for null. CoreExceptions from the constructor
     * reach the caller.
     */
    public static ModelLineBreakpoint create(StoredBreakpoint b) throws CoreException {
	
	OMAbstractModelElement element = b.getElement();
	
	JavaResource jRes;
	
	try {	    
	    jRes = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
	} catch (NullPointerException e) {
	    ErrorHandlingUtils.log(e);
	    return null;
	}
	IResource file = jRes.getCompilationUnit().getResource();
	// The model's Java package plus a dot. For example, "app.orders" and a type "Invoice" give
	// "app.orders.Invoice".
	String modelName = element.getModel().getJavaPackageName() + ".";
	
	String qualifiedName;
	
	// A container element names its own generated type. Any other element uses the primary type of
	// its development-mode Java resource.
	if (element instanceof OMAbstractContainerElement) {

	    qualifiedName = modelName + element.getName();
	} else {
	    // This lookup sits outside the try block, so a NullPointerException here reaches the
	    // caller instead of producing null.
	    qualifiedName = modelName + ModelWorkSupport
		    .tryGetJavaResource(element, GenerationMode.MODE_DEVELOPMENT).getPrimaryElement().getName();
	}

	int lineNumber = b.getLine();

	Map<String, Object> attrs = BreakpointSupport.createAttributes(b);
	// Falls back to JDT's suspend-thread policy when no policy is present.
	int suspendPolicy = attrs.get(BreakpointSupport.SUSPEND_POLICY_KEY) != null
		? (int) attrs.get(BreakpointSupport.SUSPEND_POLICY_KEY)
		: IJavaBreakpoint.SUSPEND_THREAD;

	// The map is new for this call, so writing the line number here changes no other breakpoint.
	// The label later reads it back through getLineNumber.
	attrs.put(IMarker.LINE_NUMBER, lineNumber);

	// The descriptor takes its property name from the PropertyName type attribute, or an empty
	// string when that is absent, and uses the qualified type name as its name.
	return new ModelLineBreakpoint(file, qualifiedName, lineNumber, suspendPolicy,
		new BreakpointDescriptor(
			b.getTypeAttributes().getOrDefault(BreakpointSupport.PROPERTY_NAME_KEY, ""), qualifiedName, lineNumber, file, element),
		true, b.isEnabled(), attrs);
    }

}
