/*
 * Checks that breakpoints survive a round trip through the workspace settings XML. write turns
 * breakpoints into an XML string with BreakpointsXMLGenerator. read parses that string with JDOM's
 * SAXBuilder and passes its root element to BreakpointsSerializer within the global workspace
 * context. The first test checks that non-default values are written, default values are left out,
 * and both kinds read back correctly. The second checks that a malformed entry is skipped without
 * losing the entries around it.
 */
package com.miremex.debug.breakpoints;

import static com.miremex.debug.TestSupport.createModel;
import static com.miremex.debug.TestSupport.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMActiveObjectClass;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.jdom2.input.SAXBuilder;
import org.junit.Test;

/**
 * The breakpoints XML of the workspace settings: what BreakpointsXMLGenerator writes,
 * BreakpointsSerializer reads back.
 */
public class BreakpointsXmlTest {

	/**
	 * Every breakpoint here is attached to the main class of a fresh model, so read must resolve
	 * the stored element id back to this same instance, as assertSame checks.
	 */
	private final OMActiveObjectClass element = main(createModel());

	@SuppressWarnings("unchecked")
	private static List<StoredBreakpoint> read(String xml) throws Exception {
		// The cast is unchecked because the deserialize result is not typed as a list, hence the
		// suppression on the method.
		return (List<StoredBreakpoint>) new BreakpointsSerializer().deserialize(MireMexWorkspace.getGlobalContext(),
				new SAXBuilder().build(new StringReader(xml)).getRootElement());
	}

	private static String write(StoredBreakpoint... breakpoints) {
		// With no breakpoints the generator yields an empty string, as the last assertion of
		// everyFieldComesBack expects.
		return BreakpointsXMLGenerator.create("").generateXml(List.of(breakpoints));
	}

	@Test
	public void everyFieldComesBack() throws Exception {
		StoredBreakpoint watchpoint = new StoredBreakpoint(BreakpointType.JAVA_WATCHPOINT, element, "m.Main", 10, 20, 7, false, true,
				false, false, "a]]>b", 4, StoredBreakpoint.SuspendPolicy.VM,
				Map.of("org.eclipse.jdt.debug.core.fieldName", "count", "org.eclipse.jdt.debug.core.access", "false"));
		String xml = write(watchpoint);
		// Disabled and trigger point appear as empty child elements, and non-default flags also
		// appear as attributes next to the suspend policy.
		assertTrue(xml.contains("<Disabled/>") && xml.contains("<TriggerPoint/>") && xml.contains("SuspendPolicy=\"VM\"")
				&& xml.contains(" Disabled=\"true\" SuspendOnValueChange=\"true\""));
		StoredBreakpoint read = read(xml).get(0);
		assertEquals(BreakpointType.JAVA_WATCHPOINT, read.getBreakpointType());
		assertSame(element, read.getElement());
		assertEquals("m.Main", read.getJavaClassName());
		assertEquals(List.of(10, 20, 7, 4), List.of(read.getCharStart(), read.getCharEnd(), read.getLine(), read.getHitCount()));
		assertEquals(List.of(false, true, false, false), List.of(read.isEnabled(), read.isTriggerPoint(), read.isConditionEnabled(), read.isConditionSuspendOnTrue()));
		assertEquals("a]]>b", read.getCondition());
		assertEquals(StoredBreakpoint.SuspendPolicy.VM, read.getSuspendPolicy());
		// The watchpoint's type attributes (field name and access flag) come back as an equal map.
		assertEquals(watchpoint.getTypeAttributes(), read.getTypeAttributes());

		// All values here are defaults: chars -1, enabled, no trigger point, no condition text,
		// hit count 0, THREAD policy.
		StoredBreakpoint property = new StoredBreakpoint(BreakpointType.PROPERTY_BREAKPOINT, element, "m.Main", -1, -1, 2, true, false,
				true, true, null, 0, StoredBreakpoint.SuspendPolicy.THREAD, Map.of("PropertyName", "run"));
		xml = write(property);
		for (String leftOut : new String[] { "CharStart", "CharEnd", "HitCount", "SuspendPolicy", "Disabled", "TriggerPoint", "Condition" }) {
			// Default values produce neither an element nor an attribute, so none of these names
			// may occur anywhere in the text.
			assertFalse(leftOut, xml.contains(leftOut));
		}
		read = read(xml).get(0);
		assertEquals(List.of(-1, -1, 2, 0), List.of(read.getCharStart(), read.getCharEnd(), read.getLine(), read.getHitCount()));
		// The XML holds no Condition, and the condition flag reads back false although it was set
		// true; suspend-on-true keeps its default true.
		assertEquals(List.of(true, false, false, true), List.of(read.isEnabled(), read.isTriggerPoint(), read.isConditionEnabled(), read.isConditionSuspendOnTrue()));
		assertEquals(StoredBreakpoint.SuspendPolicy.THREAD, read.getSuspendPolicy());
		// The property name is carried in the PropertyName type attribute.
		assertEquals("run", read.getPropertyName());
		assertEquals("", write());
	}

	@Test
	public void aBadEntryIsDroppedAlone() throws Exception {
		// Only this entry carries an ElementId; it should read back as a line breakpoint on the
		// test's element.
		String good = "<Breakpoint BreakpointType=\"JavaLine\" ElementId=\"" + element.getId() + "\" JavaClassName=\"m.Main\" Line=\"3\"></Breakpoint>";
		// The first three entries each have one bad value: an unknown SuspendPolicy, no Line, and
		// a non-numeric HitCount.
		List<StoredBreakpoint> read = read("<com.miremex.debug.settings.Breakpoints>"
				+ "<Breakpoint BreakpointType=\"JavaLine\" JavaClassName=\"m.Main\" Line=\"3\" SuspendPolicy=\"SOMETIMES\"></Breakpoint>"
				+ "<Breakpoint BreakpointType=\"JavaLine\" JavaClassName=\"m.Main\"></Breakpoint>"
				+ "<Breakpoint BreakpointType=\"JavaLine\" JavaClassName=\"m.Main\" Line=\"3\" HitCount=\"many\"></Breakpoint>"
				+ good + "<Breakpoint BreakpointType=\"Bogus\" JavaClassName=\"m.Main\" Line=\"1\"></Breakpoint>"
				+ "</com.miremex.debug.settings.Breakpoints>");
		// Those three are dropped one by one while the good entry survives, and document order is
		// kept.
		assertEquals(2, read.size());
		assertEquals(BreakpointType.JAVA_LINE_BREAKPOINT, read.get(0).getBreakpointType());
		// An unknown type name is not dropped: it reads back as UNKNOWN, even though this entry
		// has no ElementId.
		assertEquals(BreakpointType.UNKNOWN, read.get(1).getBreakpointType());
	}
}
