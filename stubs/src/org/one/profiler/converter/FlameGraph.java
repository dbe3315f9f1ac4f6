/*
 * Stand-in for the MireMex core's profiler converter: a tree of call stacks, dumped as the frame
 * lines of a flame graph, f(level,left,width,type,'name'), depth first; the first line is the root
 * with the total.
 */
package org.one.profiler.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlameGraph {

	private static class Frame {
		final Map<String, Frame> children = new TreeMap<>();
		long total;
	}

	private final Frame root = new Frame();

	public FlameGraph(Arguments args) {
	}

	/**
	 * @param line a collapsed stack, "frame;frame;frame value", each frame with its type suffix
	 *        such as _[j]
	 */
	void addCollapsedStack(String line) {
		int space = line.lastIndexOf(' ');
		long value = Long.parseLong(line.substring(space + 1));
		Frame frame = root;
		frame.total += value;
		for (String name : line.substring(0, space).split(";")) {
			frame = frame.children.computeIfAbsent(name.replaceFirst("_\\[.\\]$", ""), key -> new Frame());
			frame.total += value;
		}
	}

	public List<String> dumpFlameGraph() {
		List<String> lines = new ArrayList<>();
		dump(lines, "all", root, 0, 0);
		return lines;
	}

	private static void dump(List<String> lines, String name, Frame frame, int level, long left) {
		lines.add("f(" + level + "," + left + "," + frame.total + ",0,'" + name + "')");
		for (Map.Entry<String, Frame> child : frame.children.entrySet()) {
			dump(lines, child.getKey(), child.getValue(), level + 1, left);
			left += child.getValue().total;
		}
	}
}
