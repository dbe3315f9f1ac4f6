/*
 * Starts the platform's IDE workbench application from the extension registry and registers itself
 * as the workbench's test harness, so the workbench calls runTests once it is up. runTests starts
 * the debugger bundle, runs the suite with JUnitCore, and prints each failure and a summary. It
 * records the outcome in passed, which start reads after ide.start returns to choose EXIT_OK or 1.
 */
package com.miremex.testrunner;

import com.miremex.ui.StartupGuard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Runs the IDE application and, once its workbench is up, the suite com.miremex.debug.AllTests in
 * a thread of its own; then closes the workbench. Prints "N passed, N failed" and exits with 1 on a
 * failure.
 */
public class TestApplication implements IApplication, ITestHarness {

	private static final String SUITE = "com.miremex.debug.AllTests";

	private TestableObject testableObject;
	/**
	 * volatile because runTests writes it and start reads it on another thread. It defaults to
	 * false, so an exception in runTests means exit code 1.
	 */
	private volatile boolean passed;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Takes the first configuration element and its first "run" child; if either is missing,
		// this throws before the workbench starts.
		IApplication ide = (IApplication) Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0].createExecutableExtension("class");
		// The harness has to be registered before ide.start, because the workbench calls runTests
		// during its own start.
		testableObject = PlatformUI.getTestableObject();
		testableObject.setTestHarness(this);
		// Blocks until the workbench closes, so passed has been set by the time it returns.
		ide.start(context);
		return passed ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void runTests() {
		// testingStarting and testingFinished, the latter in finally, bracket the run, so the
		// workbench is told the tests ended even when they throw.
		testableObject.testingStarting();
		try {
			// The tests begin behind the edition check: this call lets the debugger plug-in start.
			StartupGuard.setStartAllowedForTest(true);
			Bundle debugBundle = Platform.getBundle("com.miremex.debug");
			debugBundle.start();
			// The suite is loaded through the debugger bundle so that its classes resolve from
			// that bundle.
			Result result = new JUnitCore().run(debugBundle.loadClass(SUITE));
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
			}
			// Failures are counted once per test: with 10 runs and one test failing twice, failed
			// is 1 and the line reads "9 passed, 1 failed".
			int failed = (int) result.getFailures().stream().map(Failure::getDescription).distinct().count();
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed"
					+ (result.getIgnoreCount() > 0 ? ", " + result.getIgnoreCount() + " skipped" : ""));
			// A run of zero tests also counts as a failure.
			passed = failed == 0 && result.getRunCount() > 0;
		} catch (Throwable e) {
			e.printStackTrace();
			// The summary keeps the same format, so a setup error still reads as a failure in the
			// output.
			System.out.println("0 passed, 1 failed");
		} finally {
			testableObject.testingFinished();
		}
	}

	@Override
	public void stop() {
	}
}
