/*
 * Gives the tests one place to create and build models and to launch a debug run to a breakpoint.
 * It also runs code on the SWT display thread, polls for conditions, fakes debug model interfaces
 * with dynamic proxies and answers dialogs. cleanUp removes all launches, breakpoints and
 * expressions. waitFor and waitForFrame sleep the calling thread between checks while debug events
 * change DebugManager's state elsewhere.
 */
package com.miremex.debug;

import static org.junit.Assert.fail;

import com.miremex.actions.model.BuildJob;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.experiment.CustomExperiment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shared by the tests: models built by the stand-in, UI calls, waiting, and cleaning up launches,
 * breakpoints and expressions.
 */
public class TestSupport {

	/** Lines of Main.run; line 1 (0-based) stands at line 6 of Main.java. */
	public static final String MAIN_RUN = "int x = 5;\nint y = x * 2;\nSystem.out.println(y);\nnew Helper().compute();\n";
	/**
	 * Lines of Helper.compute; the loop adds 0, 1 and 2, so total ends at 3.
	 */
	public static final String HELPER_COMPUTE = "int total = 0;\nfor (int i = 0; i < 3; i++) total += i;\nString text = \"total \" + total;\n";

	/**
	 * Gives each model a new number, so models made by different tests in one run never share a
	 * name or package.
	 */
	private static final AtomicInteger models = new AtomicInteger();

	/**
	 * A new model "ModelN" (package modeln) of the active object class Main and the Java class
	 * Helper, in the global context.
	 */
	public static OMModel createModel() {
		// For example, the third call makes Model3 in package model3.
		int n = models.incrementAndGet();
		OMModel model = new OMModel("Model" + n, "model" + n);
		new OMActiveObjectClass(model, "Main").setProperty("run", MAIN_RUN);
		new OMJavaClass(model, "Helper").setProperty("compute", HELPER_COMPUTE);
		// Created third, after Main and Helper, which is why experiment reads child index 2.
		new CustomExperiment(model, "Simulation");
		MireMexWorkspace.getGlobalContext().addModel(model);
		return model;
	}

	public static OMActiveObjectClass main(OMModel model) {
		return model.getActiveObjectClasses().get(0);
	}

	public static OMJavaClass helper(OMModel model) {
		return model.getJavaClasses().get(0);
	}

	public static CustomExperiment experiment(OMModel model) {
		return (CustomExperiment) model.getChildren().get(2);
	}

	public static void build(OMModel model) throws Exception {
		// Runs the build job directly in the calling thread and returns when the build is done.
		new BuildJob(List.of(model), Display.getDefault(), false).run(new NullProgressMonitor());
	}

	/**
	 * Launches the experiment under the debugger with a breakpoint on line 6 of Main.java,
	 * "int y = x * 2;", and waits until it stops there.
	 */
	public static IJavaStackFrame debugToLineSix(OMModel model) throws Exception {
		build(model);
		IResource file = main(model).getJavaResource(1).getCompilationUnit().getResource();
		JDIDebugModel.createLineBreakpoint(file, model.getJavaPackageName() + ".Main", 6, -1, -1, 0, true, null);
		ui(() -> DebugManager.getInstance().startDebugging(new NullProgressMonitor(), experiment(model)));
		return waitForFrame(6);
	}

	public static IJavaStackFrame waitForFrame(int line) throws InterruptedException {
		// Any exception from reading the frame, such as one left stale by a resume, counts as not
		// stopped yet, so polling goes on.
		waitFor("a stop at line " + line, () -> {
			try {
				IJavaStackFrame frame = DebugManager.getInstance().getCurrentFrame();
				return frame != null && frame.getLineNumber() == line;
			} catch (Exception e) {
				return false;
			}
		});
		return DebugManager.getInstance().getCurrentFrame();
	}

	/**
	 * A stand-in for a debug model object: each method answers the value its name maps to, or
	 * the type's default; equality is identity.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// equals and hashCode use identity, so each proxy equals only itself and works as a
			// key in sets and maps.
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			} else if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (answers.containsKey(method.getName())) {
				// Answers go by method name only, so overloads share one answer.
				return answers.get(method.getName());
			}
			Class<?> result = method.getReturnType();
			if (result == boolean.class) {
				return false;
			}
			// Unmapped methods answer false, 0, 0L or null; for example fake(IThread.class,
			// Map.of("isSuspended", true)) answers getStackFrames with null.
			return result == int.class ? (Object) 0 : result == long.class ? (Object) 0L : null;
		});
	}

	/**
	 * Answers the next dialog with the title: types the text, if any, and presses the button.
	 */
	public static void answerDialog(String title, String text, String button) {
		Display display = Display.getDefault();
		// Queued with asyncExec, so it runs from the display thread's event loop, including the
		// loop of a modal dialog opened later. Until a visible shell with the title exists, it
		// retries every 100 ms.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						if (text != null) {
							// The first Text found, searching depth first, gets the text.
							find(shell, Text.class, null).setText(text);
						}
						find(shell, Button.class, button).notifyListeners(SWT.Selection, null);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String label) {
		for (Control child : parent.getChildren()) {
			// A label is compared with Button text, so it is given only when searching for
			// buttons; the first match in child order wins.
			if (type.isInstance(child) && (label == null || label.equals(((Button) child).getText()))) {
				return type.cast(child);
			} else if (child instanceof Composite) {
				T found = find((Composite) child, type, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a field that a class keeps to itself.
	 */
	public static Object field(Object object, String name) throws ReflectiveOperationException {
		// Looks only at fields declared by the object's own runtime class, not those of its
		// superclasses.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	public static void ui(Runnable runnable) {
		ui(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Runs on the display thread and hands back its result or its failure.
	 */
	public static <T> T ui(Callable<T> callable) {
		// The result and any failure are carried out of the display thread in holders, since
		// syncExec returns nothing.
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		// Unchecked failures are rethrown as they are; checked ones are wrapped in
		// IllegalStateException so callers need not declare them.
		if (failure.get() instanceof RuntimeException) {
			throw (RuntimeException) failure.get();
		} else if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		} else if (failure.get() != null) {
			throw new IllegalStateException(failure.get());
		}
		return result.get();
	}

	/**
	 * Lets the display thread run what is queued for it (jobs scheduled for the UI among them).
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails the test after 60 seconds; the condition runs on the calling
		// thread and is always checked at least once.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Lets jobs that were scheduled for the display thread run.
	 */
	public static void settle() throws InterruptedException {
		// Waits 300 ms, then handles queued display events until readAndDispatch finds none.
		Thread.sleep(300);
		ui(() -> {
			while (Display.getCurrent().readAndDispatch()) {
			}
		});
	}

	public static void cleanUp() throws Exception {
		// Each launch is terminated if it can be, then removed; the breakpoints' markers are
		// deleted along with the breakpoints.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (launch.canTerminate()) {
				launch.terminate();
			}
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		}
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);
		DebugPlugin.getDefault().getExpressionManager().removeExpressions(DebugPlugin.getDefault().getExpressionManager().getExpressions());
		// Waiting for the frame to clear keeps the next test from starting while a frame from this
		// run is still current.
		waitFor("no current frame", () -> DebugManager.getInstance().getCurrentFrame() == null);
	}
}
