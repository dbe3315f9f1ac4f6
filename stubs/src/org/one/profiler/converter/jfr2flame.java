/*
 * Stand-in for the MireMex core's profiler converter: hands a JFR recording to
 * tools.profiler:jfr-converter and adds the call stacks it gives to a flame graph.
 */
package org.one.profiler.converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import one.convert.JfrToFlame;
import one.jfr.JfrReader;

public class jfr2flame {

	private final JfrReader jfr;
	private final Arguments args;

	public jfr2flame(JfrReader jfr, Arguments args) {
		this.jfr = jfr;
		this.args = args;
	}

	public void convert(FlameGraph graph) throws IOException {
		one.convert.Arguments converterArgs = new one.convert.Arguments();
		converterArgs.dot = args.dot;
		converterArgs.total = args.total;
		converterArgs.threads = args.threads;
		converterArgs.lines = args.lines;
		converterArgs.alloc = args.alloc;
		converterArgs.output = "collapsed";
		JfrToFlame converter = new JfrToFlame(jfr, converterArgs);
		converter.convert();
		ByteArrayOutputStream collapsed = new ByteArrayOutputStream();
		converter.dump(collapsed);
		for (String line : collapsed.toString(StandardCharsets.UTF_8).split("\n")) {
			if (!line.isBlank()) {
				graph.addCollapsedStack(line);
			}
		}
	}
}
