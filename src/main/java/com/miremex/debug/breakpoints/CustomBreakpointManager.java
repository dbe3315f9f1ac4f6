/*
 * Keeps Eclipse Java line breakpoints that sit on a property of a model element in step with the
 * generated Java file, and passes snapshots of them to Breakpoints view listeners. init must run
 * first: it registers this object as a platform breakpoint listener, re-creates breakpoints from
 * the global settings, and adds a generation listener that moves tracked breakpoints when a build
 * regenerates their file. toggleBreakpoint and updateBreakpoints add breakpoints through
 * createLineBreakpoint and track, which fill up to three maps: descriptors per breakpoint,
 * breakpoints per element id, and StoredBreakpoint snapshots. breakpointRemoved empties them
 * again. Descriptors hold lines relative to the property's position in the generated document, so
 * every absolute line is derived from that position.
 */
package com.miremex.debug.breakpoints;

import com.miremex.actions.model.BuildJob;
import com.miremex.actions.model.ICustomBreakPointManager;
import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.IGenerationListener;
import com.miremex.codegen.SourceManager;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.debug.DebugManager;
import com.miremex.debug.PreferenceConstants;
import com.miremex.debug.Utilities;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ErrorHandlingUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.core.JDIDebugPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

@SuppressWarnings("restriction")
public final class CustomBreakpointManager implements ICustomBreakPointManager, IBreakpointListener
{
	/**
	 * Shared platform breakpoint manager, fetched once when the class loads; every add, remove and
	 * lookup here goes through it.
	 */
	private static final IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
	/**
	 * Descriptor per tracked breakpoint, put here by track only when isKeepAlive is true, and by
	 * the generation listener; toggleBreakpoint, getBreakpointsLine and that listener search only
	 * this map, and findBreakpoints reads its descriptors from it.
	 */
	private Map<IBreakpoint, BreakpointDescriptor> breakpointInfos = new ConcurrentHashMap<>();
	/**
	 * Breakpoints grouped by the id of their model element, read by findBreakpoints;
	 * breakpointRemoved takes a breakpoint out of its set but leaves the set, possibly empty,
	 * under its id.
	 */
	private Map<Long, Set<IBreakpoint>> breakpointsByElementId = new HashMap<>();
	/**
	 * What the Breakpoints view lists: a snapshot of each tracked breakpoint, renewed when it
	 * changes.
	 */
	private final Map<IBreakpoint, StoredBreakpoint> storedBreakpoints = new ConcurrentHashMap<>();
	/**
	 * Listeners for the view snapshots; each add, change or removal reaches them as a one-element
	 * array, and the copy-on-write list lets them register or unregister during a notification.
	 */
	private final List<com.miremex.debug.breakpoints.IBreakpointListener> listeners = new CopyOnWriteArrayList<>();
	
	/**
	 * Only checks that the given manager has no breakpoint manager yet; nothing is stored or
	 * registered here, so init must be called before use.
	 */
	public CustomBreakpointManager(DebugManager manager)
	{
		if (manager.getBreakpointManager() != null) {
			throw new UnsupportedOperationException("given debugManager already has " + getClass().getSimpleName());
		}
		
	}

	/**
	 * Every breakpoint is indexed by its element id and gets a fresh snapshot that replaces any
	 * earlier one under the same key, but only keep-alive breakpoints get a descriptor here;
	 * listeners hear of the snapshot last, after the maps hold it.
	 */
	private void track(ModelLineBreakpoint modelBreakpoint) {
		if (modelBreakpoint.isKeepAlive()) {
			breakpointInfos.put(modelBreakpoint, modelBreakpoint.getBreakpointInfo());
		}
		indexBreakpoint(modelBreakpoint.getBreakpointInfo().getElement().getId(), modelBreakpoint);
		StoredBreakpoint stored = StoredBreakpoint.convertFrom(modelBreakpoint);
		storedBreakpoints.put(modelBreakpoint, stored);
		listeners.forEach(listener -> listener.breakpointsAdded(new StoredBreakpoint[] { stored }));
	}

	/**
	 * Copies the current snapshots into a new array; the order follows the concurrent map and is
	 * not defined.
	 */
	public StoredBreakpoint[] getBreakpoints() {
		return storedBreakpoints.values().toArray(new StoredBreakpoint[0]);
	}

	public void addBreakpointListener(com.miremex.debug.breakpoints.IBreakpointListener listener) {
		listeners.add(listener);
	}

	public void removeBreakpointListener(com.miremex.debug.breakpoints.IBreakpointListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Keeps the platform's breakpoints under the setting that the host saves at shutdown.
	 */
	private void storeBreakpointsSetting() {
		// Stores every platform breakpoint, not only those tracked here, and runs on each add and
		// removal event.
		MireMexWorkspace.getGlobalContext().getSettings().setCustomProperty(PreferenceConstants.BREAKPOINTS, breakpointManager.getBreakpoints());
	}

	public void init() {
		// Sets JDT's instance-scope preference that filters breakpoints from unrelated sources to
		// false before any breakpoint is restored.
		new ScopedPreferenceStore(InstanceScope.INSTANCE, JDIDebugPlugin.getUniqueIdentifier())
			.setValue(JDIDebugModel.PREF_FILTER_BREAKPOINTS_FROM_UNRELATED_SOURCES, false);

		// Registered before the restore loop so that platform events raised while stored
		// breakpoints are re-created already reach this object.
		breakpointManager.addBreakpointListener(this);

		// This local hides the field of the same name; a missing or empty list means there is
		// nothing to restore.
		@SuppressWarnings("unchecked")
		List<StoredBreakpoint> storedBreakpoints = (List<StoredBreakpoint>) MireMexWorkspace.getGlobalContext()
				.getSettings()
				.getCustomProperties()
				.get(PreferenceConstants.BREAKPOINTS);

		if (storedBreakpoints != null && !storedBreakpoints.isEmpty())
		{
			for (StoredBreakpoint breakpoint : storedBreakpoints)
			{
				// Each entry is handled on its own: a CoreException is logged and the loop moves
				// to the next entry. Only property breakpoints are tracked by this manager; plain
				// Java line breakpoints and watchpoints go to the platform alone.
				switch (breakpoint.getBreakpointType()) {

				case JAVA_LINE_BREAKPOINT:
					try
					{
						// Creating the java line breakpoint.
						BreakpointSupport.createLineBreakpoint(breakpoint);
					}
					catch (CoreException e)
					{
						ErrorHandlingUtils.log(e);
					}
					break;
				case JAVA_WATCHPOINT:
					try
					{
						BreakpointSupport.createWatchpoint(breakpoint);
					}
					catch (CoreException e)
					{
						ErrorHandlingUtils.log(e);
					}
					break;
				case UNKNOWN:
					ErrorHandlingUtils.error("Could not load stored breakpoint with type %s", breakpoint.getBreakpointType());
					break;
				case PROPERTY_BREAKPOINT:
					try
					{
						// create may return null, in which case the entry is dropped without a
						// message.
						ModelLineBreakpoint modelBreakpoint = ModelLineBreakpoint.create(breakpoint);
						if (modelBreakpoint != null) {
							track(modelBreakpoint);
						}
					}
					catch (CoreException e)
					{
						ErrorHandlingUtils.log(e);
					}
				}

			}

		}

		// After each generation pass, breakpoints in the regenerated file are rebuilt at the lines
		// where their properties now sit in the new text.
		SourceManager.addStaticGenerationListener(new IGenerationListener()
		{
			public void beforeGenerate(JavaResource resource,
					GenerationMode mode)
			{
			}

			public void afterGenerate(JavaResource resource,
					GenerationMode mode)
			{
				// Only build-mode generation moves breakpoints; generation in other modes leaves
				// them where they are.
				if (resource.getGeneratonMode() != GenerationMode.MODE_BUILD) {
					return;
				}
				// With no platform breakpoints at all there is nothing to move.
				if (breakpointManager.getBreakpoints().length == 0)
				{
					return;
				}
				if (resource == null)
					return;

				// The iterator of a ConcurrentHashMap tolerates the removal below without a
				// ConcurrentModificationException; re-created breakpoints are collected in
				// tempBreakpoints and added to breakpointInfos after the loop.
				Iterator<Map.Entry<IBreakpoint, BreakpointDescriptor>> iterator = breakpointInfos.entrySet()
						.iterator();

				// Breakpoints re-created during this pass.
				Map<ModelLineBreakpoint, BreakpointDescriptor> tempBreakpoints = new HashMap<>();

				while (iterator.hasNext()) {
					try {
						Map.Entry<IBreakpoint, BreakpointDescriptor> entry = iterator.next();
						BreakpointDescriptor info = entry.getValue();
						IBreakpoint breakpoint = entry.getKey();
						
						// Only breakpoints whose descriptor points at the file just generated are
						// moved.
						if (info.getResource().equals(resource.getCompilationUnit().getResource())) {
							
							// The element is looked up again by id; a missing element or property
							// position leaves this breakpoint untouched.
							OMAbstractModelElement element = Utilities.findElement(info.getElement().getId());
							Position position = resource.getPosition(element, info.getPropertyName());
							if (position == null || element == null) {
								continue;
							}
							
							int offset = position.offset;
							int lineNumber = resource.getMasterDocument().getLineOfOffset(offset);
							
							IResource myResource = resource.getCompilationUnit().getResource();
							String typeName = info.getName();
							int line = info.getLine() + lineNumber + 1;
							boolean enabled = breakpoint.isEnabled();
							IMarker marker = breakpoint.getMarker();
							Map<String, Object> attributes = marker.getAttributes();
							// The old marker's attributes are carried to the new breakpoint with
							// the new line and the character range reset to -1, so only the line
							// places it.
							attributes.put(IMarker.LINE_NUMBER, line);
							attributes.put(IMarker.CHAR_START, -1);
							attributes.put(IMarker.CHAR_END, -1);
							// A missing suspend policy falls back to SUSPEND_THREAD below.
							Object policy = attributes.get(BreakpointSupport.SUSPEND_POLICY_KEY);
							
							// The old breakpoint and its marker are deleted before the replacement
							// is built; the descriptor is reused, so its relative line stays the
							// same.
							breakpointManager.removeBreakpoint(breakpoint, true);
							breakpointInfos.remove(breakpoint);
							ModelLineBreakpoint theBreakpoint = 
									new ModelLineBreakpoint(
											myResource,
											typeName,
											line,
											policy != null ? ((Integer) policy).intValue() : IJavaBreakpoint.SUSPEND_THREAD,
											info,
											false,
											enabled,
											attributes);
							track(theBreakpoint);
							tempBreakpoints.put(theBreakpoint, info);
						}

					} catch (BadLocationException e1) {
						ErrorHandlingUtils.log(e1);
					} catch (CoreException e) {
						ErrorHandlingUtils.log(e);
					}
				}
				// Adding ModelBreakpoint for sustaining tracking.
				breakpointInfos.putAll(tempBreakpoints);
			}

		});
	}

	private void indexBreakpoint(long elementId, IBreakpoint breakpoint) {
		Set<IBreakpoint> bps = breakpointsByElementId.get(elementId);
		if (bps == null)
		{
			bps = new HashSet<>();
			bps.add(breakpoint);
			breakpointsByElementId.put(elementId,bps);
		}
		else 
		{
			bps.add(breakpoint);
		}
	}

	public void toggleBreakpoint(OMAbstractModelElement element,
			String propertyName, int line)
	{
		// A missing or not yet generated file triggers one blocking rebuild before the lookup is
		// retried.
		JavaResource res = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
		
		if (res == null || !res.isFileGenerated()) {
			rebuildModel(element);
			res = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
		}
			// Still no resource: nothing matches below, and addLineBreakpoint adds nothing.
			IResource rs = res != null ? res.getCompilationUnit().getResource() : null;
			Iterator<Map.Entry<IBreakpoint, BreakpointDescriptor>> iterator = breakpointInfos.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<IBreakpoint, BreakpointDescriptor> entry = iterator.next();
				BreakpointDescriptor info = entry.getValue();
				// An existing breakpoint on the same property and line is removed instead of added.
				if (info.getResource().equals(rs) && propertyName.equals(info.getPropertyName())
						&& info.getLine() == line + 1)
				{
					try
					{
						res = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
						Position position = res.getPosition(element, propertyName);
						if (position == null)
						{
							continue;
						}

						int offset = position.offset + 1;
						IDocument document = res.getMasterDocument();
						int commonLine = document.getLineOfOffset(offset);
						// A descriptor match alone is not enough: the platform must also hold a
						// line breakpoint at the computed line, otherwise the search continues and
						// a new breakpoint is added at the end.
						IJavaLineBreakpoint existing = JDIDebugModel.lineBreakpointExists(rs, info.getName(),
								commonLine + line + 1);
						if (existing != null)
						{
							// The return skips the add below, so a toggle either removes or adds,
							// never both.
							breakpointManager.removeBreakpoint(existing, true);
							breakpointInfos.remove(existing);
							return;
						}
						else
						{
							continue;
						}
					}
					catch (Exception x)
					{
						// Other or maybe badLocation exception.
						ErrorHandlingUtils.log(x);
					}
				}
			}
		// Reached when no existing breakpoint was removed; adds an enabled breakpoint with empty
		// attributes.
		addLineBreakpoint(propertyName, line, element);
	}

	private void addLineBreakpoint(String propertyName, int line, OMAbstractModelElement element)
	{
		createLineBreakpoint(propertyName, line, element, true, new HashMap<>());
	}

	private void createLineBreakpoint(String propertyName, int line, OMAbstractModelElement element, boolean enabled, Map<String, Object> attributes)
	{
		JavaResource javaClass = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
		Position position = javaClass != null ? javaClass.getPosition(element, propertyName) : null;

		// Any missing piece forces a blocking rebuild; if the position is still missing
		// afterwards, the method returns without adding anything.
		if (javaClass == null || !javaClass.isFileGenerated() || position == null)
		{
			rebuildModel(element);
			// Refreshing JavaClass
			javaClass = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
		}

		position = javaClass != null ? javaClass.getPosition(element, propertyName) : null;
		if (position == null)
		{
			return;
		}

		try
		{
			int offset = position.offset + 1;
			IDocument document = javaClass.getMasterDocument();
			int commonLine = document.getLineOfOffset(offset);

			int realLineCoord = commonLine + line + 1;

			// The type name is the model's Java package plus either the container element's own
			// name or the name of the primary element of the generated file.
			String className = element.getModel().getJavaPackageName() + ".";
			if (element instanceof OMAbstractContainerElement)
			{
				className += element.getName();
			}
			else
			{
				JavaResource r = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
				className += r.getPrimaryElement().getName();
			}
			IResource rs = javaClass.getCompilationUnit().getResource();
			IJavaLineBreakpoint existing = JDIDebugModel.lineBreakpointExists(rs, className, realLineCoord);
			// An existing platform breakpoint on the same class and line is left as is, so
			// repeated calls add no duplicate.
			if (existing == null)
			{
				Object policyAttribute = attributes.get(BreakpointSupport.SUSPEND_POLICY_KEY);
				// Attributes carried from an old breakpoint supply its suspend policy; an empty
				// map yields SUSPEND_THREAD.
				int policy = policyAttribute != null ? ((Integer) policyAttribute).intValue() : IJavaBreakpoint.SUSPEND_THREAD;
				BreakpointDescriptor info = new BreakpointDescriptor(propertyName, className, line + 1, rs, element);
				ModelLineBreakpoint breakpoint = new ModelLineBreakpoint(rs, className, realLineCoord, policy, info, true, enabled, attributes);
				track(breakpoint);
			}
		}
		catch (CoreException e1)
		{
			ErrorHandlingUtils.log(e1);
		}
		catch (BadLocationException e1)
		{
			ErrorHandlingUtils.log(e1);
		}
	}

	/**
	 * Builds the element's whole model under a busy cursor, blocking until the job ends; failures
	 * and interruption are only logged, so callers re-read the Java resource and check it
	 * themselves.
	 */
	private void rebuildModel(OMAbstractModelElement element) {
		BuildJob buildJob = new BuildJob(List.of(element.getModel()), Display.getDefault(), false);
		try
		{
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(buildJob);
		}
		catch (InvocationTargetException e1)
		{
			ErrorHandlingUtils.log(e1);
		}
		catch (InterruptedException e1)
		{
			ErrorHandlingUtils.log(e1);
		}
	}

	/**
	 * Returns the stored relative lines, each one more than the zero-based line given to
	 * toggleBreakpoint, for breakpoints on this element and property in its current generated
	 * file; breakpoints without a descriptor are not seen.
	 */
	public List<Integer> getBreakpointsLine(OMAbstractModelElement element, String propertyName)
	{
		List<Integer> breakpointLines = new LinkedList<>();
		// An empty map returns early, before the generated file is looked up.
		if (breakpointInfos.isEmpty())
			return breakpointLines;

		IResource javaFileResource = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD)
				.getCompilationUnit()
				.getResource();

		for (Iterator<BreakpointDescriptor> iterator = breakpointInfos.values().iterator(); iterator.hasNext();)
		{
			BreakpointDescriptor info = iterator.next();
			if (javaFileResource.equals(info.getResource()) && element.getId() == info.getElement().getId()
					&& propertyName.equals(info.getPropertyName()))
			{
				breakpointLines.add(info.getLine());
			}
		}
		return breakpointLines;
	}

	/**
	 * Re-creates a property's breakpoints on new lines while keeping their enabled states and
	 * marker attributes. changeData is read by position: element id, property name, set of new
	 * lines, element; an item of the wrong type leaves its default, and fewer than four items
	 * throw NoSuchElementException.
	 */
	@SuppressWarnings("unchecked")
	public void updateBreakpoints(List<Object> changeData)
	{
		// Get update arguments
		Iterator<Object> iterator = changeData.iterator();
		Long elementId = null;
		Object elementIdObj = iterator.next();
		if (elementIdObj instanceof Long)
		{
			elementId = (Long) elementIdObj;
		}
		String propertyName = null;
		Object propertyNameObj = iterator.next();
		if (propertyNameObj instanceof String)
		{
			propertyName = (String) propertyNameObj;
		}
		Set<Integer> linesForBreakpoints = new HashSet<>();
		Object linesForBreakpointsObj = iterator.next();
		if (linesForBreakpointsObj instanceof Set<?>)
		{
			linesForBreakpoints = (Set<Integer>) linesForBreakpointsObj;
		}
		OMAbstractModelElement element = null;
		Object elementObj = iterator.next();
		if (elementObj instanceof OMAbstractModelElement)
		{
			element = (OMAbstractModelElement) elementObj;
		}
		// We needed to keep breakpoint properties
		final List<Boolean> enabledStates = new ArrayList<>();
		final List<Map<String,Object>> attributesList = new ArrayList<>();

		// Rebuild model if necessary
		JavaResource resource = null;
		// With no generated file the model is rebuilt once here; createLineBreakpoint checks again
		// for each new line.
		if (element != null)
		{
			resource = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
			if (resource == null)
			{
				rebuildModel(element);
			}
		}
		// Remove old Breakpoints
		findBreakpoints(elementId, propertyName)
				.forEach(breakpoint -> {
				    try
					{
				    	// Old breakpoints arrive in ascending descriptor line order, so the
				    	// enabled state and attributes of the first old breakpoint go with the
				    	// first new line, and so on.
				    	enabledStates.add(breakpoint.isEnabled());
						attributesList.add(breakpoint.getMarker().getAttributes());
						breakpointManager.removeBreakpoint(breakpoint, true);
					}
					catch (CoreException e)
					{
						ErrorHandlingUtils.log(e);
					}
				});
		// New lines take the iteration order of the given set, which this code does not sort.
		Integer[] newLines = linesForBreakpoints.stream().toArray(Integer[]::new);

		// Only as many breakpoints as the shorter list holds are created: three old breakpoints
		// and two new lines give two breakpoints, and the third one's settings are dropped; extra
		// new lines get none.
		for (int i = 0; i < enabledStates.size() && i < newLines.length; i++)
		{
			createLineBreakpoint(propertyName, newLines[i], element, enabledStates.get(i), attributesList.get(i));
		}
	}

	/**
	 * Collects an element's breakpoints on one property, sorted by descriptor line; the TreeSet
	 * treats two breakpoints on the same line as equal and keeps only the first. An unknown
	 * element id yields an empty set.
	 */
	private Set<ModelLineBreakpoint> findBreakpoints(Long elementId, String propertyName) {
		Set<IBreakpoint> result = breakpointsByElementId.get(elementId);
		Set<ModelLineBreakpoint> sortedResult = new TreeSet<>(Comparator.comparing(ModelLineBreakpoint::getBreakpointInfo, (f, s) -> Integer.compare(f.getLine(), s.getLine())));
		if (result != null) {
			for (IBreakpoint breakpoint : result) {
				BreakpointDescriptor bpInfo = breakpointInfos.get(breakpoint);
				if (bpInfo.getPropertyName().equals(propertyName)) {
					sortedResult.add((ModelLineBreakpoint)breakpoint); 
				}
			}
			return sortedResult;
		}
		return sortedResult;
	}

	// IBreakpointListener impl.

	public void breakpointAdded(IBreakpoint breakpoint)
	{
		// Any platform breakpoint addition, including ones not made here, saves the setting again.
		storeBreakpointsSetting();
	}

	/**
	 * Undoes track for any removed platform breakpoint: descriptor, index entry and snapshot; the
	 * index loop stops at the first set that held it. Listeners hear of it only when a snapshot
	 * existed, so breakpoints made elsewhere raise no event.
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		breakpointInfos.remove(breakpoint);
		for (Set<IBreakpoint> s : breakpointsByElementId.values()) {
			if (s.remove(breakpoint)) {
				break;
			}
		}
		storeBreakpointsSetting();
		StoredBreakpoint stored = storedBreakpoints.remove(breakpoint);
		if (stored != null) {
			listeners.forEach(listener -> listener.breakpointsRemoved(new StoredBreakpoint[] { stored }));
		}
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		// computeIfPresent renews only the snapshots of tracked breakpoints, whose keys all come
		// from track and so are ModelLineBreakpoints; other breakpoints give null and reach no
		// listener.
		StoredBreakpoint stored = storedBreakpoints.computeIfPresent(breakpoint, (key, old) -> StoredBreakpoint.convertFrom((ModelLineBreakpoint) key));
		if (stored != null) {
			listeners.forEach(listener -> listener.breakpointsChanged(new StoredBreakpoint[] { stored }));
		}
	}

}
