/*
 * Stand-in for the MireMex core's profiler converter: the options of a conversion, handed on to
 * tools.profiler:jfr-converter.
 */
package org.one.profiler.converter;

public class Arguments {

	/** The JFR recording to convert. */
	public String input;
	/** Class names with dots instead of slashes. */
	public boolean dot;
	/** Total values (time, bytes) instead of sample counts. */
	public boolean total;
	/** A separate tree per thread. */
	public boolean threads;
	/** Line numbers after the method names. */
	public boolean lines;
	/** Allocation samples instead of CPU samples. */
	public boolean alloc;
}
