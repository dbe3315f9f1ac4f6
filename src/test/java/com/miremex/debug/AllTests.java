/*
 * Gathers the plug-in's JUnit 4 test classes into one Suite run.
 */
package com.miremex.debug;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Every test, in the order they must run: those that restart the plug-in come last.
 */
@RunWith(Suite.class)
@SuiteClasses({
	// Suite runs the classes in this array's order; BreakpointsPersistenceTest and
	// PluginLifecycleTest stop and start the bundle, so every class that needs DebugManager to
	// receive debug events is listed before them.
	DebugExperimentTest.class,
	FollowCurrentFrameTest.class,
	DebugManagerRulesTest.class,
	com.miremex.debug.view.DebugViewTest.class,
	com.miremex.debug.view.ExpressionsViewTest.class,
	com.miremex.debug.breakpoints.ModelBreakpointsTest.class,
	com.miremex.debug.breakpoints.BreakpointsXmlTest.class,
	com.miremex.debug.view.BreakpointsViewTest.class,
	com.miremex.debug.breakpoints.BreakpointsViewRulesTest.class,
	com.miremex.debug.ui.BreakpointPropertyPageTest.class,
	com.miremex.debug.ui.ImageProvidersTest.class,
	com.miremex.debug.view.FlameGraphViewTest.class,
	com.miremex.debug.profiler.FlameGraphRulesTest.class,
	com.miremex.debug.breakpoints.BreakpointsPersistenceTest.class,
	PluginLifecycleTest.class,
})
public class AllTests {
}
