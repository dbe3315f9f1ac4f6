/*
 * Turns a JFR recording file into flame graph text lines by passing a JfrReader through jfr2flame
 * into a FlameGraph. The alloc flag selects allocation samples instead of CPU samples, and the two
 * wrappers only fix that flag.
 */
package com.miremex.debug.profiler;

import com.miremex.util.ErrorHandlingUtils;

import java.util.List;

import one.jfr.JfrReader;

import org.one.profiler.converter.Arguments;
import org.one.profiler.converter.FlameGraph;
import org.one.profiler.converter.jfr2flame;

public class FlameGraphConverter {

	public static List<String> convertCpuGraph(String dumpFile) {
		return convertGraph(dumpFile, false);
	}
	
	public static List<String> convertMemoryGraph(String dumpFile) {
		return convertGraph(dumpFile, true);
	}

	public static List<String> convertGraph(String dumpFile, boolean alloc) {
		try {
			Arguments args = new Arguments();
			args.dot = true;
			args.total = true;
			args.threads = false;
			args.lines = true;
			args.input = dumpFile;
			args.alloc = alloc;

			ErrorHandlingUtils.log("Run flamegraph converter");

			FlameGraph fg = new FlameGraph(args);
			try (JfrReader jfr = new JfrReader(args.input)) {
				new jfr2flame(jfr, args).convert(fg);
			}

			return fg.dumpFlameGraph();
		} catch (Exception ex) {
			ErrorHandlingUtils.log(ex);
		}
		// Any exception from reading or converting is logged and yields null instead of
		// propagating, so callers must check for null.
		return null;
	}
}
