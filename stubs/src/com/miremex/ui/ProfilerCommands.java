/*
 * Stand-in for the MireMex core (com.miremex.core): where a model's JFR recording is written, and
 * the jcmd commands that start and stop a recording in the running model.
 */
package com.miremex.ui;

import java.nio.file.Path;
import java.util.List;

public class ProfilerCommands {

	/**
	 * The recording that the model started with, dumped when the model ends.
	 */
	public static String getJfrFilePath(String modelName) {
		return Path.of(System.getProperty("java.io.tmpdir"), modelName + ".jfr").toString();
	}

	/**
	 * The recording written when the user stops it while the model runs.
	 */
	public static String getAlternativeFilePath(String jfrFilePath) {
		return jfrFilePath.replaceFirst("\\.jfr$", "") + "-stopped.jfr";
	}

	/**
	 * The VM argument that starts a recording with the model.
	 */
	public static String createRecordingArgument(String modelName) {
		return "-XX:StartFlightRecording=name=" + modelName + ",filename=" + getJfrFilePath(modelName) + ",dumponexit=true";
	}

	public static List<String> createStartCommand(long processId, String modelName) {
		return List.of(jcmd(), String.valueOf(processId), "JFR.start", "name=" + modelName,
				"filename=" + getJfrFilePath(modelName), "dumponexit=true");
	}

	public static List<String> createStopCommand(long processId, String modelName) {
		return List.of(jcmd(), String.valueOf(processId), "JFR.stop", "name=" + modelName,
				"filename=" + getAlternativeFilePath(getJfrFilePath(modelName)));
	}

	private static String jcmd() {
		return Path.of(System.getProperty("java.home"), "bin", "jcmd").toString();
	}
}
