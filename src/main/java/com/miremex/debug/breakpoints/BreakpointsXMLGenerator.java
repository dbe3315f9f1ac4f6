/*
 * Writes StoredBreakpoint lists as the XML text that BreakpointsSerializer.deserialize reads back.
 * Fixed text pieces are held in fields built with the chosen line separator. generateXml appends
 * them, with each breakpoint's values, in a fixed order. It leaves out attributes and markers
 * whose values equal the defaults the reader assumes.
 */
package com.miremex.debug.breakpoints;

import com.miremex.debug.PreferenceConstants;

import java.util.List;

public class BreakpointsXMLGenerator
{
  /**
   * This is non-null only while create runs the constructor, where the NL initializer reads it.
   */
  protected static String nl;
  /**
   * Synchronized because nl is shared static state that must be set, read by the constructor and
   * cleared as one step. BreakpointsSerializer passes "", so none of the pieces start with a line
   * break and the output stays on one line.
   */
  public static synchronized BreakpointsXMLGenerator create(String lineSeparator)
  {
    nl = lineSeparator;
    BreakpointsXMLGenerator result = new BreakpointsXMLGenerator();
    nl = null;
    return result;
  }
  /**
   * With create(null) the system separator is used. With create(""), TEXT_3 becomes "<Breakpoint
   * BreakpointType=\"".
   */
  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = "<";
  protected final String TEXT_2 = ">";
  protected final String TEXT_3 = NL + "<Breakpoint BreakpointType=\"";
  protected final String TEXT_4 = "\"";
  protected final String TEXT_5 = " ElementId=\"";
  protected final String TEXT_6 = " JavaClassName=\"";
  protected final String TEXT_7 = " CharStart=\"";
  protected final String TEXT_8 = " CharEnd=\"";
  protected final String TEXT_9 = " Line=\"";
  protected final String TEXT_10 = " HitCount=\"";
  protected final String TEXT_11 = " SuspendPolicy=\"";
  protected final String TEXT_12 = NL + "<Disabled/>";
  protected final String TEXT_13 = NL + "<TriggerPoint/>";
  protected final String TEXT_14 = NL + "<Condition";
  protected final String TEXT_15 = " Disabled=\"true\"";
  protected final String TEXT_16 = " SuspendOnValueChange=\"true\"";
  protected final String TEXT_17 = "><![CDATA[";
  protected final String TEXT_18 = "]]></Condition>";
  protected final String TEXT_19 = NL + "<TypeAttributes";
  protected final String TEXT_20 = " ";
  protected final String TEXT_21 = "=\"";
  protected final String TEXT_22 = NL + "></TypeAttributes>";
  protected final String TEXT_23 = NL + "</Breakpoint>";
  protected final String TEXT_24 = NL + "</";

/**
 * A null or empty list gives "", with no root element at all.
 */
String generateXml(List<StoredBreakpoint> breakpoints)
  {
    StringBuffer sb = new StringBuffer();
    if (breakpoints != null && !breakpoints.isEmpty()) {
      sb.append(TEXT_1);
      sb.append(PreferenceConstants.BREAKPOINTS);
      sb.append(TEXT_2);
    
      for (StoredBreakpoint bp: breakpoints) {
    
      sb.append(TEXT_3);
      sb.append(bp.getBreakpointType().getLabel());
      sb.append(TEXT_4);
      // With no element the ElementId attribute is dropped. The reader reports this but keeps the
      // breakpoint.
      if (bp.getElement() != null) {
      sb.append(TEXT_5);
      sb.append(bp.getElement().getId());
      sb.append(TEXT_4);
      }
      sb.append(TEXT_6);
      sb.append(bp.getJavaClassName());
      sb.append(TEXT_4);
      // The -1 the reader uses for an absent position is left out here, so a round trip keeps it
      // at -1.
      if (bp.getCharStart() >= 0) {
      sb.append(TEXT_7);
      sb.append(bp.getCharStart());
      sb.append(TEXT_4);
      }
      if (bp.getCharEnd() >= 0) {
      sb.append(TEXT_8);
      sb.append(bp.getCharEnd());
      sb.append(TEXT_4);
      }
      sb.append(TEXT_9);
      sb.append(bp.getLine());
      sb.append(TEXT_4);
      // Only a positive hit count is written. Zero or a negative value reads back as 0.
      if (bp.getHitCount() > 0) {
      sb.append(TEXT_10);
      sb.append(bp.getHitCount());
      sb.append(TEXT_4);
      }
      // THREAD is the reader's default, so it is left out. Other policies are read back with
      // valueOf.
      if (bp.getSuspendPolicy() != StoredBreakpoint.SuspendPolicy.THREAD) {
      sb.append(TEXT_11);
      sb.append(bp.getSuspendPolicy());
      sb.append(TEXT_4);
      }
      // Closes the start tag. The Disabled, TriggerPoint, Condition and TypeAttributes children
      // follow.
      sb.append(TEXT_2);
      // The Disabled child's presence is what the reader takes as disabled.
      if (! bp.isEnabled()) {
      sb.append(TEXT_12);
      }
      if (bp.isTriggerPoint()) {
      sb.append(TEXT_13);
      }
      // Each flag attribute is written only when it differs from the reader's default for a
      // present Condition element.
      if (bp.getCondition() != null) {
      sb.append(TEXT_14);
      if (! bp.isConditionEnabled()) {
      sb.append(TEXT_15);
      }
      if (! bp.isConditionSuspendOnTrue()) {
      sb.append(TEXT_16);
      }
      sb.append(TEXT_17);
      // split "]]>" so the condition text cannot close the CDATA section early
      sb.append(bp.getCondition().replace("]]>", "]]]]><![CDATA[>"));
      sb.append(TEXT_18);
      }
      // The keys listed here must match those the serializer copies when reading. TypeAttributes
      // is written even when no listed key is present, and the reader then fills nothing.
      if (bp.getBreakpointType() == BreakpointType.PROPERTY_BREAKPOINT) {
			sb.append(TEXT_19);
      for (String name : new String[] { BreakpointSupport.PROPERTY_NAME_KEY }) {
        if (bp.getTypeAttributes().containsKey(name)) {
    		sb.append(TEXT_20);
    		sb.append(name);
    		sb.append(TEXT_21);
    		sb.append(bp.getTypeAttributes().get(name));
    		sb.append(TEXT_4);
        }
      }
    		sb.append(TEXT_22);
      } else if (bp.getBreakpointType() == BreakpointType.JAVA_WATCHPOINT) {
    			sb.append(TEXT_19);
          for (String name : new String[] { BreakpointSupport.ACCESS_KEY, BreakpointSupport.AUTO_DISABLED_KEY, BreakpointSupport.FIELD_NAME_KEY, BreakpointSupport.MODIFICATION_KEY }) {
            if (bp.getTypeAttributes().containsKey(name)) {
        		sb.append(TEXT_20);
        		sb.append(name);
        		sb.append(TEXT_21);
        		sb.append(bp.getTypeAttributes().get(name));
        		sb.append(TEXT_4);
            }
          }
        		sb.append(TEXT_22);
      }
      sb.append(TEXT_23);
      }
    
    // The root is closed only inside the non-empty branch, matching the opening tag written there.
    sb.append(TEXT_24);
    sb.append(PreferenceConstants.BREAKPOINTS);
    sb.append(TEXT_2);
    
    }
    return sb.toString();
  }
}
