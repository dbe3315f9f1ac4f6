/*
 * Holds a snapshot of a Java breakpoint's settings that can be kept in the settings and shown in
 * the Breakpoints view, and through which edits flow back to the live breakpoint. The three
 * convertFrom factories share fromLineBreakpoint, which reads the common JDT attributes, each read
 * falling back to a default through applyOrDefault when it throws CoreException, and fills the
 * type-specific fields with placeholders. Each factory then sets its type, element, position and
 * type attributes. Setters update the snapshot field first and then pass the value to the
 * converted breakpoint through BreakpointSupport.applySafely. SuspendPolicy maps between the enum
 * and JDT's integer suspend policy.
 */
package com.miremex.debug.breakpoints;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ErrorHandlingUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaWatchpoint;
import org.eclipse.jface.text.BadLocationException;

@SuppressWarnings("restriction")
public class StoredBreakpoint extends PlatformObject
{
	/**
	 * Lets JDT getters that throw CoreException be passed as method references to applyOrDefault.
	 */
	@FunctionalInterface
	interface ThrowingFunction<T, R, E extends CoreException>
	{
		R apply(T val) throws E;
	}

	/**
	 * Starts as UNKNOWN in fromLineBreakpoint and is set by each convertFrom factory; restoring in
	 * the manager's init picks its path from this value.
	 */
	private BreakpointType breakpointType;
	/**
	 * Model element the breakpoint belongs to; null until a factory sets it.
	 */
	private OMAbstractModelElement element;
	private final String javaClassName;
	/**
	 * Character range in the file, -1 for property breakpoints or when the read fails.
	 */
	private int charStart;
	private int charEnd;
	/**
	 * For PROPERTY_BREAKPOINT this is the descriptor's line relative to the property, one more
	 * than the zero-based line toggled; for Java line breakpoints and watchpoints it is the
	 * marker's line in the file; -1 when unknown.
	 */
	private int line;
	/**
	 * @see {@link IBreakpoint#isEnabled()}
	 */
	private boolean enabled;
	/**
	 * Fixed at conversion; no setter changes it.
	 */
	private final boolean triggerPoint;
	private boolean conditionEnabled;
	private boolean conditionSuspendOnTrue;
	private String condition;
	/**
	 * -1 when the hit count could not be read.
	 */
	private int hitCount;
	private SuspendPolicy suspendPolicy;
	/**
	 * Per-type extras as strings: only the property name for property breakpoints; field name,
	 * access, modification and auto-disabled flags for watchpoints; null for plain Java line
	 * breakpoints.
	 */
	private Map<String, String> typeAttributes;
	/**
	 * The breakpoint this one was converted from, to which the setters apply; null when read from
	 * the settings.
	 */
	private JavaLineBreakpoint breakpoint;

	public enum SuspendPolicy
	{
		THREAD
		{
			public int getRuntimeValue() { return IJavaBreakpoint.SUSPEND_THREAD; }
		},
		VM
		{
			public int getRuntimeValue() { return IJavaBreakpoint.SUSPEND_VM; }
		};

		public abstract int getRuntimeValue();

		/**
		 * Any value other than the two JDT constants is reported on standard error and treated as
		 * THREAD.
		 */
		public static SuspendPolicy getFromRuntimeValue(int v)
		{
			switch (v)
			{
				case IJavaBreakpoint.SUSPEND_THREAD:
					return THREAD;
				case IJavaBreakpoint.SUSPEND_VM:
					return VM;
				default:
					System.err.println("SuspendPolicy.getFromRuntimeValue(): illegal value: " + v);
					return THREAD;
			}
		}

		/**
		 * Same mapping as the instance method; a null policy throws NullPointerException from the
		 * switch.
		 */
		public static int getRuntimeValue(SuspendPolicy p)
		{
			switch (p)
			{
				case THREAD:
					return IJavaBreakpoint.SUSPEND_THREAD;
				case VM:
					return IJavaBreakpoint.SUSPEND_VM;
			}

			// Needed because the compiler does not treat the switch as exhaustive; reached only by
			// a constant the switch does not list.
			throw new IncompatibleClassChangeError();
		}
	}

	StoredBreakpoint(
			BreakpointType breakpointType, 
			OMAbstractModelElement element, 
			String javaClassName,
			int charStart, 
			int charEnd,
			int line,
			boolean enabled,
			boolean triggerPoint,
			boolean conditionEnabled,
			boolean conditionSuspendOnTrue,
			String condition,
			int hitCount,
			SuspendPolicy policy,
			Map<String, String> typeAttributes)
	{
		super();
		this.breakpointType = breakpointType;
		this.element = element;
		this.javaClassName = javaClassName;
		this.charStart = charStart;
		this.charEnd = charEnd;
		this.line = line;
		this.enabled = enabled;
		this.triggerPoint = triggerPoint;
		this.conditionEnabled = conditionEnabled;
		this.conditionSuspendOnTrue = conditionSuspendOnTrue;
		this.condition = condition;
		this.hitCount = hitCount;
		this.suspendPolicy = policy;
		this.typeAttributes = typeAttributes;
	}

	/**
	 * @return the breakpointType
	 */
	public BreakpointType getBreakpointType()
	{
		return breakpointType;
	}

	/**
	 * @return the condition
	 */
	public String getCondition()
	{
		return condition;
	}

	/**
	 * @return the conditionEnabled
	 */
	public boolean isConditionEnabled()
	{
		return conditionEnabled;
	}

	/**
	 * @return the conditionSuspendOnTrue
	 */
	public boolean isConditionSuspendOnTrue()
	{
		return conditionSuspendOnTrue;
	}

	/**
	 * @return the modelElement
	 */
	public OMAbstractModelElement getElement()
	{
		return element;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * @return the triggerPoint
	 */
	public boolean isTriggerPoint()
	{
		return triggerPoint;
	}

	/**
	 * @return the hitCount
	 */
	public int getHitCount()
	{
		return hitCount;
	}

	/**
	 * @return the charStart
	 */
	public int getCharStart()
	{
		return charStart;
	}

	/**
	 * @return the charEnd
	 */
	public int getCharEnd()
	{
		return charEnd;
	}

	/**
	 * @return the line
	 */
	public int getLine()
	{
		return line;
	}

	/**
	 * @return the javaClassName
	 */
	public String getJavaClassName()
	{
		return javaClassName;
	}

	/**
	 * @return the policy
	 */
	public SuspendPolicy getSuspendPolicy()
	{
		return suspendPolicy;
	}

	/**
	 * @return the typeAttributes
	 */
	public Map<String, String> getTypeAttributes()
	{
		return typeAttributes;
	}

	/**
	 * Only property breakpoints store this key.
	 */
	public String getPropertyName()
	{
		return typeAttributes.get(BreakpointSupport.PROPERTY_NAME_KEY);
	}

	/**
	 * @return the element whose generated class holds the breakpoint
	 */
	public OMAbstractModelElement getPrimaryElement()
	{
		// Looks up the element's generated build-mode resource and returns its primary element,
		// whose name createLineBreakpoint uses in the class name for non-container elements.
		return ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD).getPrimaryElement();
	}

	/**
	 * @param mode the ordinal of the generation mode
	 * @return the 1-based line in the generated file; the stored line is 1-based inside the
	 *         property's code
	 */
	public int getAbsoluteLine(int mode) throws BadLocationException
	{
		JavaResource resource = element.getJavaResource(mode);
		return resource.getMasterDocument().getLineOfOffset(resource.getPosition(element, getPropertyName()).offset + 1) + line;
	}

	public JavaLineBreakpoint getBreakpoint()
	{
		return breakpoint;
	}

	public void setEnabled(boolean enabled)
	{
		// The snapshot field changes first; the value then goes to the converted breakpoint
		// through applySafely, which gets null for snapshots read from the settings. The other
		// setters follow the same order.
		this.enabled = enabled;
		BreakpointSupport.applySafely(breakpoint, JavaLineBreakpoint::setEnabled, enabled);
	}

	public void setHitCount(int hitCount)
	{
		this.hitCount = hitCount;
		BreakpointSupport.applySafely(breakpoint, JavaLineBreakpoint::setHitCount, hitCount);
	}

	public void setSuspendPolicy(SuspendPolicy suspendPolicy)
	{
		this.suspendPolicy = suspendPolicy;
		// The enum is turned into JDT's integer before it reaches the breakpoint.
		BreakpointSupport.applySafely(breakpoint, JavaLineBreakpoint::setSuspendPolicy, SuspendPolicy.getRuntimeValue(suspendPolicy));
	}

	public void setConditionEnabled(boolean conditionEnabled)
	{
		this.conditionEnabled = conditionEnabled;
		BreakpointSupport.applySafely(breakpoint, JavaLineBreakpoint::setConditionEnabled, conditionEnabled);
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
		BreakpointSupport.applySafely(breakpoint, JavaLineBreakpoint::setCondition, condition);
	}

	public void setConditionSuspendOnTrue(boolean conditionSuspendOnTrue)
	{
		this.conditionSuspendOnTrue = conditionSuspendOnTrue;
		BreakpointSupport.applySafely(breakpoint, JavaLineBreakpoint::setConditionSuspendOnTrue, conditionSuspendOnTrue);
	}

	/**
	 * Reads the attributes every kind shares; each read fails on its own, is logged and yields its
	 * default (null, false, -1 or SUSPEND_THREAD). Type, element, position and type attributes are
	 * placeholders the caller replaces, and the breakpoint is kept so the setters reach it.
	 */
	private static StoredBreakpoint fromLineBreakpoint(JavaLineBreakpoint breakpoint)
	{
		String javaClassName = applyOrDefault(breakpoint, JavaBreakpoint::getTypeName, null);
		boolean enabled = applyOrDefault(breakpoint, Breakpoint::isEnabled, false);
		boolean triggerPoint = applyOrDefault(breakpoint, Breakpoint::isTriggerPoint, false);
		boolean conditionEnabled = applyOrDefault(breakpoint, JavaLineBreakpoint::isConditionEnabled, false);
		boolean conditionSuspendOnTrue = applyOrDefault(breakpoint, JavaLineBreakpoint::isConditionSuspendOnTrue, false);
		String condition = applyOrDefault(breakpoint, JavaLineBreakpoint::getCondition, null);
		int hitCount = applyOrDefault(breakpoint, JavaBreakpoint::getHitCount, -1);
		SuspendPolicy policy = SuspendPolicy
			.getFromRuntimeValue(applyOrDefault(breakpoint, JavaBreakpoint::getSuspendPolicy, IJavaBreakpoint.SUSPEND_THREAD));
	
		StoredBreakpoint b = new StoredBreakpoint(
				BreakpointType.UNKNOWN,
				null,
				javaClassName,
				-1,
				-1,
				-1,
				enabled,
				triggerPoint,
				conditionEnabled,
				conditionSuspendOnTrue,
				condition,
				hitCount,
				policy,
				null);
		b.breakpoint = breakpoint;
		return b;
	}
	
	/**
	 * The line comes from the descriptor, so it is relative to the property rather than a file
	 * line, and charStart and charEnd stay -1; the type attributes are an immutable map holding
	 * only the property name.
	 */
	public static StoredBreakpoint convertFrom(ModelLineBreakpoint breakpoint) {
		StoredBreakpoint b = fromLineBreakpoint(breakpoint);
		
		
		BreakpointDescriptor info = breakpoint.getBreakpointInfo();
		b.breakpointType = BreakpointType.PROPERTY_BREAKPOINT;
		b.element = info.getElement();
		b.charStart = -1;
		b.charEnd = -1;
		b.line = info.getLine();
		b.typeAttributes = Map.of(BreakpointSupport.PROPERTY_NAME_KEY, info.getPropertyName());
		return b;
	}
	
	/**
	 * Takes the marker's character range and line as they stand in the file; the type attributes
	 * stay null.
	 */
	public static StoredBreakpoint convertFrom(JavaLineBreakpoint breakpoint, OMAbstractModelElement element)
	{
		StoredBreakpoint b = fromLineBreakpoint(breakpoint);
		b.breakpointType = BreakpointType.JAVA_LINE_BREAKPOINT;
		b.element = element;
		b.charStart = applyOrDefault(breakpoint, JavaLineBreakpoint::getCharStart, -1);
		b.charEnd = applyOrDefault(breakpoint, JavaLineBreakpoint::getCharEnd, -1);
		b.line = applyOrDefault(breakpoint, JavaLineBreakpoint::getLineNumber, -1);
		return b;
	}

	/**
	 * A watchpoint passes through fromLineBreakpoint as the line breakpoint it extends, then adds
	 * its field name and access flags.
	 */
	public static StoredBreakpoint convertFrom(JavaWatchpoint watchpoint, OMAbstractModelElement element)
	{
		StoredBreakpoint b = fromLineBreakpoint(watchpoint);
		b.breakpointType = BreakpointType.JAVA_WATCHPOINT;
		b.element = element;
		b.charStart = applyOrDefault(watchpoint, JavaLineBreakpoint::getCharStart, -1);
		b.charEnd = applyOrDefault(watchpoint, JavaLineBreakpoint::getCharEnd, -1);
		b.line = applyOrDefault(watchpoint, JavaLineBreakpoint::getLineNumber, -1);

		Map<String, String> typeAttributes = new HashMap<>();
		typeAttributes.put(BreakpointSupport.FIELD_NAME_KEY, applyOrDefault(watchpoint, JavaWatchpoint::getFieldName, null));
		// Booleans are kept in their string form; a failed read counts as true.
		typeAttributes.put(BreakpointSupport.ACCESS_KEY, applyOrDefault(watchpoint, JavaWatchpoint::isAccess, true).toString());
		typeAttributes.put(BreakpointSupport.MODIFICATION_KEY, applyOrDefault(watchpoint, JavaWatchpoint::isModification, true).toString());
		try
		{
			// The auto-disabled flag is read directly from the marker; a CoreException stores
			// false.
			typeAttributes.put(BreakpointSupport.AUTO_DISABLED_KEY,
					watchpoint.getMarker().getAttribute(BreakpointSupport.AUTO_DISABLED_KEY).toString());
		}
		catch (CoreException e)
		{
			typeAttributes.put(BreakpointSupport.AUTO_DISABLED_KEY, false + "");
		}
		b.typeAttributes = typeAttributes;

		return b;
	}

	/**
	 * Tries to call the given function with the given argument. If an exceptions
	 * with type {@link CoreException} occurs, the error is reported via
	 * {@link ErrorHandlingUtils#log(Throwable)} and the given fallback is returned.
	 * 
	 * @param <T> The argument type.
	 * @param <R> The function return and fallback type.
	 * @param val The given argument to pass to the function.
	 * @param f   The function.
	 * @param def The default return value.
	 * 
	 * @return The return value of the function or {@code def} if a
	 *         {@link CoreException} was thrown.
	 */
	static <T, R> R applyOrDefault(T val, ThrowingFunction<T, R, CoreException> f, R def)
	{
		try
		{
			// Only CoreException is caught; runtime exceptions from the getter reach the caller.
			return f.apply(val);
		}
		catch (CoreException e)
		{
			ErrorHandlingUtils.log(e);
			return def;
		}
	}
	
}
