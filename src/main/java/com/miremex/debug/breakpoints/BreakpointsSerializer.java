/*
 * Converts debugger breakpoints to and from the XML kept under the breakpoints preference
 * property. serialize keeps only Java line breakpoints, which include watchpoints, and turns each
 * into a StoredBreakpoint. Plain line breakpoints and watchpoints are linked to the model element
 * whose package-qualified class name equals the breakpoint's type name. BreakpointsXMLGenerator
 * then writes the list as text. deserialize reads each Breakpoint child back and finds its element
 * by id, so the attribute names and defaults on both sides must agree.
 */
package com.miremex.debug.breakpoints;

import com.miremex.debug.PreferenceConstants;
import com.miremex.debug.Utilities;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.WorkspaceContext;
import com.miremex.preferences.ICustomPropertySerializer;
import com.miremex.util.ErrorHandlingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaWatchpoint;
import org.jdom2.Element;

public class BreakpointsSerializer implements ICustomPropertySerializer {

  public String getCustomPropertyName() {
    return PreferenceConstants.BREAKPOINTS;
  }
  
  /**
   * Elements with another name are rejected. A Breakpoint child that fails to parse has its stack
   * trace printed and is skipped, and the list keeps the others. A missing or non-numeric Line or
   * an unknown SuspendPolicy name are examples, since parseInt and valueOf throw on them. The
   * result may therefore be empty.
   */
  public Object deserialize(WorkspaceContext context, Element element) {
    if (! element.getName().equals(getCustomPropertyName())) {
      throw new IllegalArgumentException("Illegal element: " + element);
    }
    List<StoredBreakpoint> bps = new ArrayList<StoredBreakpoint>();
    @SuppressWarnings("unchecked")
    List<Element> breakpointElements = element.getChildren("Breakpoint");
    for (Element e : breakpointElements) {
      try {
        BreakpointType bpt = BreakpointType.fromLabel(e.getAttributeValue("BreakpointType"));
        OMAbstractModelElement el = null;
        String elId = e.getAttributeValue("ElementId");
        // A missing ElementId is reported but does not stop parsing, so the breakpoint is kept
        // with a null element.
        if (elId != null) {
          el = Utilities.findElement(Long.parseLong(elId));
        } else {
          ErrorHandlingUtils.error("Element ID should not be null");
        }
        String cs = e.getAttributeValue("CharStart");
        String ce = e.getAttributeValue("CharEnd");
        Element conditionElement = e.getChild("Condition");
        String hc = e.getAttributeValue("HitCount");
        String suspendPolicy = e.getAttributeValue("SuspendPolicy");
        Map<String, String> map = new HashMap<String, String>();
        Element typeAttrs = e.getChild("TypeAttributes");
        // Only property breakpoints and watchpoints carry type attributes, and any other type gets
        // an empty map. These keys must match the ones the generator writes.
        if (bpt == BreakpointType.PROPERTY_BREAKPOINT) {
          copyTypeAttribute(map, typeAttrs, BreakpointSupport.PROPERTY_NAME_KEY);
        } else if (bpt == BreakpointType.JAVA_WATCHPOINT) {
          copyTypeAttribute(map, typeAttrs, BreakpointSupport.ACCESS_KEY);
          copyTypeAttribute(map, typeAttrs, BreakpointSupport.AUTO_DISABLED_KEY);
          copyTypeAttribute(map, typeAttrs, BreakpointSupport.FIELD_NAME_KEY);
          copyTypeAttribute(map, typeAttrs, BreakpointSupport.MODIFICATION_KEY);
        }
        // The defaults match what the generator leaves out. An absent CharStart or CharEnd gives
        // -1, an absent HitCount gives 0 and an absent SuspendPolicy gives THREAD. A breakpoint is
        // enabled when it has no Disabled child. With no Condition child, the condition is
        // disabled and suspends on true. With one, each flag holds unless its attribute is "true".
        StoredBreakpoint sbp = new StoredBreakpoint(
          bpt,
          el,
          e.getAttributeValue("JavaClassName"),
          cs != null ? Integer.parseInt(cs) : -1,
          ce != null ? Integer.parseInt(ce) : -1, 
          Integer.parseInt(e.getAttributeValue("Line")),
          e.getChild("Disabled") == null,
          e.getChild("TriggerPoint") != null,
          conditionElement == null ? false : !"true".equals(conditionElement.getAttributeValue("Disabled")),
          conditionElement == null ? true : !"true".equals(conditionElement.getAttributeValue("SuspendOnValueChange")),
          conditionElement != null ? conditionElement.getText() : null,
          hc != null ? Integer.parseInt(hc) : 0,
          suspendPolicy == null ? StoredBreakpoint.SuspendPolicy.THREAD : StoredBreakpoint.SuspendPolicy.valueOf(suspendPolicy),
          map
          );
        bps.add(sbp);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return bps;
  }
  
  /**
   * A key is added only when both the TypeAttributes element and the attribute exist, so the map
   * never holds null values.
   */
  private void copyTypeAttribute(Map<String, String> map, Element typeAttrs, String name) {
    if (typeAttrs != null) {
      String value = typeAttrs.getAttributeValue(name);
      if (value != null) {
        map.put(name, value);
      }
    }
  }

  /**
   * Anything but an array is logged and gives "". The array must be an IBreakpoint[] for the cast
   * below. If nothing passes the filter, the result is also "", because the generator writes
   * nothing for an empty list.
   */
  public String serialize(Object propertyValue) {
    if (! (propertyValue instanceof Object[])) {
      ErrorHandlingUtils.log("BreakpointsSerializer.serialize(): incorrect propertyValue: " + propertyValue);
      return "";
    }
    final Map<String, OMAbstractModelElement> elementsByClassName = mapModelElements();
    List<StoredBreakpoint> list = Arrays
      .stream((IBreakpoint[]) propertyValue)
      .filter(bp -> bp instanceof JavaLineBreakpoint)
      .map(bp -> {
        // Model line breakpoints are converted on their own, without the class-name lookup.
        if (bp instanceof ModelLineBreakpoint mlb) {
          return StoredBreakpoint.convertFrom(mlb);
        }  
        String javaClassName = null;
        // If the type name cannot be read, the error is logged and the lookup runs with null. That
        // finds no element, so the breakpoint is stored without one.
        try {
          javaClassName = ((JavaLineBreakpoint)bp).getTypeName();
        } catch (CoreException e) {
          ErrorHandlingUtils.log(e);
        }
        // This test comes before the general case because a JavaWatchpoint is also a
        // JavaLineBreakpoint, which is why the filter let it through.
        if (bp instanceof JavaWatchpoint jwp) {
          return StoredBreakpoint.convertFrom(jwp, elementsByClassName.get(javaClassName));          
        }
        return StoredBreakpoint.convertFrom((JavaLineBreakpoint) bp, elementsByClassName.get(javaClassName));
      })
      .toList();
    return BreakpointsXMLGenerator.create("").generateXml(list);
  }
  
  /**
   * Keys are package plus "." plus name, so package "a.b" and class "Foo" give "a.b.Foo". On equal
   * keys the later put wins: a Java class replaces an active object class of the same model, and
   * later models replace earlier ones.
   */
  private Map<String, OMAbstractModelElement> mapModelElements() {
    Map<String, OMAbstractModelElement> result = new HashMap<>();
    for (OMModel m : MireMexWorkspace.getGlobalContext().getModels()) {
      for (OMActiveObjectClass aoc: m.getActiveObjectClasses()) {
        result.put(m.getJavaPackageName() + "." + aoc.getName(), aoc);
      }
      for (OMJavaClass jc: m.getJavaClasses()) {
        result.put(m.getJavaPackageName() + "." + jc.getName(), jc);
      }
    }
    return result;
  }
  
}
