/*
 * Checks how profiler output lines in the form f(level, start, width, …, 'name') become a
 * FlameGraphNode tree. FlameGraphParser drops or keeps library frames and frames outside the model
 * package, depending on its flags, and computes percents. The value column colours a node by its
 * percent. FlameGraphConverter turns a real JFR recording into separate CPU and allocation dumps.
 */
package com.miremex.debug.profiler;

import static com.miremex.debug.TestSupport.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * How the profiler's lines become the method tree: filters, names, percents, colours.
 */
public class FlameGraphRulesTest {

	private static final List<String> DUMP = List.of(
			"something before the root",
			"f(0,0,250,3,'all')",
			"f(1,0,160,0,'java.lang.Thread.run:840')",
			"f(2,0,160,0,'m.Main.main:12')",
			"f(3,0,100,0,'java.util.ArrayList.forEach:1')",
			"f(4,0,100,0,'java.util.Spliterator.each:2')",
			"f(5,0,100,0,'java.util.Spliterator.next:3')",
			"f(6,0,100,0,'m.Main.run:7')",
			"f(3,100,20,0,'a.b.c.ab:3')",
			"f(1,160,40,0,'m.Helper.compute:4')",
			"f(1,200,50,0,'a.b.c.xy:1')");

	private static List<String> names(List<FlameGraphNode> nodes) {
		List<String> names = new ArrayList<>();
		nodes.forEach(node -> names.add(node.getName()));
		return names;
	}

	@Test
	public void libraryAndObfuscatedFramesShowOnlyWhenAskedFor() {
		// "m" is the package prefix of model code; with every flag off, library runs collapse and
		// a.b.c frames are hidden.
		FlameGraphNode root = FlameGraphParser.parse(DUMP, "m", false, false, false);
		// The a.b.c.xy child of the root is hidden, while Thread.run stays as the head of its run.
		assertEquals(List.of("java.lang.Thread.run:840", "m.Helper.compute:4"), names(root.getChildren()));
		FlameGraphNode forEach = root.getChildren().get(0).getChildren().get(0).getChildren().get(0);
		// of a run of library frames only the first callee and the caller of model code show
		assertEquals(List.of("java.util.Spliterator.next:3"), names(forEach.getChildren()));
		// Spliterator.each is skipped, so next is directly above Main.run.
		assertEquals(List.of("m.Main.run:7"), names(forEach.getChildren().get(0).getChildren()));

		// With the last two flags set, the a.b.c frames appear in place and the library run is
		// shown whole.
		root = FlameGraphParser.parse(DUMP, "m", false, true, true);
		assertEquals(List.of("java.lang.Thread.run:840", "a.b.c.xy:1", "m.Helper.compute:4"), names(root.getChildren()));
		assertEquals(List.of("java.util.ArrayList.forEach:1", "a.b.c.ab:3"), names(root.getChildren().get(0).getChildren().get(0).getChildren()));
		forEach = root.getChildren().get(0).getChildren().get(0).getChildren().get(0);
		// Spliterator.each now shows between forEach and next.
		assertEquals(List.of("java.util.Spliterator.each:2"), names(forEach.getChildren()));

		// a branch of library frames only is not the caller of the model frame after it
		root = FlameGraphParser.parse(List.of("f(0,0,3,0,'all')", "f(1,0,1,0,'java.io.File.open:1')", "f(2,0,1,0,'sun.nio.Native.open0:2')",
				"f(1,1,2,0,'m.Main.main:13')"), "m", false, false, false);
		// Main.main becomes the root's only child; the File.open branch is dropped whole because
		// no model frame lies beneath it.
		assertEquals(List.of("m.Main.main:13"), names(root.getChildren()));
	}

	@Test
	public void percentsAreOfTheWholeAndRelativeToTheShownTop() {
		FlameGraphNode helper = FlameGraphParser.parse(DUMP, "m", false, false, false).getChildren().get(1);
		// getPercent is of the whole root: 40 / 250 = 16.
		assertEquals(16f, helper.getPercent(), 0.01);
		// getRelativePercent is of the shown top: with the 50-wide a.b.c.xy hidden, 40 / 200 = 20.
		assertEquals(20f, helper.getRelativePercent(), 0.01);
		// Without an 'all' root line the parser yields null.
		assertNull(FlameGraphParser.parse(List.of("no root"), "m", false, false, false));
	}

	@Test
	public void valueColumnColoursAbove50And75() {
		FlameGraphTreeValueColumnProvider column = new FlameGraphTreeValueColumnProvider(false, false);
		List<Object> colours = ui(() -> {
			List<Object> result = new ArrayList<>();
			for (float percent : new float[] { 75.5f, 75f, 50f }) {
				// Only the percent differs between the three nodes.
				result.add(column.getBackground(new FlameGraphNode(null, 1, "x", 1, percent, true, false, false, false)));
			}
			return result;
		});
		// 75.5 gets red and exactly 75 gets yellow, so red starts strictly above 75.
		assertEquals(ui(() -> List.of(Display.getCurrent().getSystemColor(SWT.COLOR_RED), Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW))),
				colours.subList(0, 2));
		// Exactly 50 gets no colour, so yellow also starts strictly above its bound.
		assertNull(colours.get(2));
		// The text shows the percent with two decimals.
		assertEquals("75.50", column.getText(new FlameGraphNode(null, 1, "x", 1, 75.5f, true, false, false, false)));
	}

	/**
	 * Keeps the CPU busy for about 1.5 seconds while allocating int[1000] arrays, so the recording
	 * holds both execution and allocation samples. Clearing the list every 100 arrays keeps memory
	 * bounded.
	 */
	private static void work() {
		List<int[]> kept = new ArrayList<>();
		long end = System.currentTimeMillis() + 1500;
		double sum = 0;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < 1000; i++) {
				sum += Math.sqrt(i);
			}
			kept.add(new int[1000]);
			if (kept.size() > 100) {
				kept.clear();
			}
		}
		// The assertion makes use of the computed sum.
		assertTrue(sum > 0);
	}

	@Test
	public void cpuAndAllocationSamplesConvertApart() throws Exception {
		Path file = Files.createTempFile("recording", ".jfr");
		// The JDK's "profile" configuration enables execution and allocation sampling.
		try (Recording recording = new Recording(Configuration.getConfiguration("profile"))) {
			recording.start();
			work();
			recording.stop();
			recording.dump(file);
		}
		List<String> cpu = FlameGraphConverter.convertCpuGraph(file.toString());
		List<String> memory = FlameGraphConverter.convertMemoryGraph(file.toString());
		String worker = FlameGraphRulesTest.class.getName() + ".work";
		// The CPU graph starts with its level-0 root at offset 0 and contains frames of work.
		assertTrue(cpu.get(0).startsWith("f(0,0,") && cpu.stream().anyMatch(line -> line.contains(worker)));
		assertTrue(memory.stream().anyMatch(line -> line.contains("'int[]')")));
		// Allocated types such as int[] appear as frames only in the memory graph, never in the
		// CPU graph.
		assertTrue(cpu.stream().noneMatch(line -> line.contains("'int[]')")));
		Files.delete(file);
	}
}
