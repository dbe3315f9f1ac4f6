package com.miremex.debug.breakpoints;

import com.miremex.actions.ActionUtilities;
import com.miremex.actions.model.BuildJob;
import com.miremex.actions.model.IBreakPointManager;
import com.miremex.actions.model.IPosition;
import com.miremex.application.MireMexUIPlugin;
import com.miremex.codegen.IGenerationListener;
import com.miremex.codegen.ISourceManagerFactory;
import com.miremex.codegen.SourceManager;
import com.miremex.codegen.SourceManagerFactory;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.debug.DebugManager;
import com.miremex.internal.application.licenseserver.License;
import com.miremex.internal.application.licenseserver.LicenseServer;
import com.miremex.objectmodel.elements.AbstractContainerElement;
import com.miremex.objectmodel.elements.AbstractModelElement;
import com.miremex.objectmodel.elements.MiremexWorkspace;
import com.miremex.objectmodel.elements.Model;
import com.miremex.ui.ChallengeRequest;
import com.miremex.ui.CloudConnection;
import com.miremex.ui.CloudLicenseClient;
import com.miremex.ui.EncodedString;
import com.miremex.ui.LicenseChecks;
import com.miremex.ui.LicenseHolder;
import com.miremex.ui.LicenseKeys;
import com.miremex.ui.LicenseMessages;
import com.miremex.ui.LicenseMode;
import com.miremex.ui.LicenseRequest;
import com.miremex.util.ErrorHandlingUtils;
import com.xj.miremex.application.LData;
import com.xj.miremex.internal.hi.HIA;
import com.xj.miremex.lm.LicenseContent;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.model.elements.BreakpointLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.core.JDIDebugPlugin;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Responsible:
 * <ul>
 * <li>obtaining set of breakpoints from the listener on the language side (when a breakpoint is added/removed);</li>
 * <li>adding these breakpoints to the underlying native mechanism (JDT Debug in our case);</li>
 * <li>provides means for migration such breakpoints to the new generated sources (after a model change resulting in full regeneration);</li>
 * </ul>
 *
 */
public final class BreakpointManager implements IBreakPointManager, org.eclipse.debug.core.IBreakpointListener {
	/**
	 * Marker attribute keys that install writes, as strings, on every managed breakpoint. On the
	 * next start, init reads them back from the persisted markers and rebuilds managed breakpoints
	 * from them.
	 */
	private static String activeObjectIdAttribute = "active.object.class.id";
	private static String propertyNameAttribute = "property.name";
	private static String lineAttribute = "miremex.line";
	/**
	 * Static cache filled on the first createSourceManagerFactory call, so every instance shares
	 * one license content. loadLicense does not return until it has one.
	 */
	private static LicenseContent licenseContent = null;
	/**
	 * Holds the info for each tracked managed breakpoint. ConcurrentHashMap iterators are weakly
	 * consistent, so breakpointRemoved can drop entries while afterGenerate or toggleBreakpoint is
	 * iterating without throwing.
	 */
	private Map<IBreakpoint, BreakpointInfo> breakpointInfos = new ConcurrentHashMap<>();
	/**
	 * Maps an element id to every managed breakpoint installed for it, whether persisted or not.
	 * It is a plain HashMap, and removeBreakpointsInRange and shiftBreakpoints read it.
	 */
	private Map<Long, Set<IBreakpoint>> breakpointsById = new HashMap<>();
	// indicates whether breakpoint removals from underlying breakpoint manager should be ignored or processed
	boolean ignoreRemovals = false;

	/**
	 * Creates the source manager factory for the modification of the current license.
	 *
	 * @return the factory, or {@code null} if it could not be created
	 */
	private static final ISourceManagerFactory createSourceManagerFactory() {
		// Stays null when the failure path's reflective call returns normally, and null is then
		// returned.
		SourceManagerFactory factory = null;
		try {
			// The license is loaded once; after that the cached content is reused even if the
			// license mode changes.
			if (licenseContent == null) {
				licenseContent = loadLicense();
			}
			// The factory's generation options come from the modification value of the LData
			// stored as the content's extra, which loadLicense's server mode sets explicitly.
			factory = new SourceManagerFactory(LicenseChecks.createGenerationOptions(((LData) licenseContent.getExtra()).getModification()));
		} catch (Exception e) {
			// On any failure the stack trace is printed. A static method taking an int is then
			// invoked with 0, on a class whose class and method names come from EncodedString
			// values. Only a failure of that reflective call escapes, as an IllegalStateException.
			try {
				e.printStackTrace();
				Class.forName(new EncodedString(new long[]{5659522442139855883L, 8382724367566734212L, -6037789192744827590L}).toString())
						.getMethod(new EncodedString(new long[]{389958774570676494L, 8712034979648661212L}).toString(), int.class).invoke(null, 0);
			} catch (Throwable e2) {
				throw new IllegalStateException(e2);
			}
		}
		return factory;
	}

	/**
	 * Obtains the license content for the current license mode, retrying until it succeeds.
	 */
	private static LicenseContent loadLicense() {
		LicenseContent licenseContent = null;
		// Repeats until some mode yields content. Each failure is logged and handled by the
		// failure action. Unless that action ends in an exception, the loop tries again, so it can
		// spin indefinitely.
		while (licenseContent == null) {
			try {
				// LicenseMode.get() is read anew for each branch and each attempt, so a mode
				// change between retries takes effect on the next pass.
				if (LicenseMode.get() == 1 || LicenseMode.get() == 4) {
					licenseContent = LicenseHolder.getDefault().getLicenseContent();
				} else if (LicenseMode.get() == 3) {
					License license = LicenseServer.getInstance().getLicense();
					// The server supplies the signature, data and extra data as hex strings, which
					// are decoded to bytes first.
					byte[] licenseCodeBytes = DatatypeConverter.parseHexBinary(license.getSignature());
					byte[] dataBytes = DatatypeConverter.parseHexBinary(license.getData());
					// The signature algorithm name comes from an EncodedString value. When no
					// public key is available, the verification block is skipped entirely.
					Signature signature = Signature.getInstance(new EncodedString(new long[]{-3324808917914538811L, -3115036010294539395L, 4790671793363594163L}).toString());
					PublicKey publicKey = LicenseKeys.getPublicKey();
					if (publicKey != null) {
						signature.initVerify(publicKey);
						signature.update(dataBytes);
						if (!(signature.verify(licenseCodeBytes))) {
							throw new Exception();
						}
					}
					// The extra bytes are Java-serialized and must deserialize to an LData, or the
					// cast fails and the attempt counts as a failure.
					byte[] extraBytes = DatatypeConverter.parseHexBinary(license.getExtraData());
					ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(extraBytes));
					LData licenseData = (LData) oin.readObject();
					HIA hia = HIA.createInstance();
					// The hardware hash is checked only when HIA.createInstance returns an
					// instance; a mismatch fails the attempt.
					if (hia != null) {
						byte[] hash = hia.getHash();
						if (!Arrays.equals(hash, licenseData.getHardwareInformationHash())) {
							throw new Exception();
						}
					}
					// The content is wrapped so that createSourceManagerFactory can read the LData
					// back through getExtra.
					licenseContent = new LicenseContent();
					licenseContent.setExtra(licenseData);
				} else if (LicenseMode.get() == 2) {
					// Locking on CloudConnection.class keeps concurrent challenge and license
					// exchanges on the shared connection from interleaving.
					synchronized (CloudConnection.class) {
						CloudConnection connection = CloudConnection.get(CloudLicenseClient.CONNECTION_KEY);
						CloudLicenseClient cloudLicense = new CloudLicenseClient(connection);
						StringBuilder builder = new StringBuilder();
						Random rnd = new Random();

						// Appends one decimal digit per pass, so the challenge is always exactly
						// 40 digit characters, for example "0371…".
						while (builder.length() < 40) {
							int nextInt = rnd.nextInt(10);
							builder.append(nextInt);
						}
						String randomString = builder.toString();
						ChallengeRequest request = new ChallengeRequest(randomString.getBytes());
						request.setClientData(LicenseHolder.CLIENT_DATA);
						// sendChallenge fills in the request's signature. That signature is then
						// verified against the same challenge bytes with SHA1withRSA, and
						// verification is skipped when no public key exists.
						cloudLicense.sendChallenge(request);
						byte[] licenseCodeBytes = request.getSignature();
						Signature signature = Signature.getInstance("SHA1withRSA");
						PublicKey publicKey = LicenseKeys.getPublicKey();
						if (publicKey != null) {
							signature.initVerify(publicKey);
							signature.update(randomString.getBytes());
							if (!(signature.verify(licenseCodeBytes))) {
								throw new Exception();
							}
						}
						// The license is requested only after the challenge has passed. The
						// content comes from the filled request.
						LicenseRequest licenseRequest = new LicenseRequest(false);
						licenseRequest.setClientData(LicenseHolder.CLIENT_DATA);
						cloudLicense.sendLicenseRequest(licenseRequest);
						licenseContent = licenseRequest.getLicenseContent();
					}
				} else {
					// An unrecognised mode is handled like any other failure, so it is logged and
					// retried.
					throw new Exception(LicenseMessages.UNKNOWN_LICENSE_MODE);
				}
			} catch (Exception e) {
				ErrorHandlingUtils.log(MireMexUIPlugin.getDefault(), e);
				// Action 0 makes the same kind of reflective call as createSourceManagerFactory
				// and rethrows if that call fails. Action 1 calls onLicenseFailure except in mode
				// 2. Any other action simply retries.
				switch (LicenseChecks.getFailureAction()) {
				case 0:
					try {
						Class.forName(new EncodedString(new long[]{-4245313438466783589L, 3817369350433706829L, -1333480530263546341L}).toString())
								.getMethod(new EncodedString(new long[]{6302221240974918402L, 7343216803912882386L}).toString(), int.class).invoke(null, 0);
					} catch (Throwable e2) {
						ErrorHandlingUtils.log(MireMexUIPlugin.getDefault(), e2);
						throw new IllegalStateException(e2);
					}
					break;
				case 1:
					if (LicenseMode.get() != 2) {
						LicenseChecks.onLicenseFailure();
					}
					break;
				default:
					break;
				}
			}
		}
		return licenseContent;
	}

	/**
	 * Creates an instance of the breakpoint manager; fails if the given debug manager already has one.
	 *
	 * @param debugManager
	 */
	public BreakpointManager(DebugManager debugManager) {
		// Only one instance is allowed per debug manager. The debug manager reference is not kept
		// after this check.
		if (debugManager.getBreakpointManager() != null) {
			throw new UnsupportedOperationException("given debugManager already has " + this.getClass().getSimpleName());
		}
	}

	public void init() {
		// Sets JDT's filter-breakpoints-from-unrelated-sources preference to false in instance
		// scope before any breakpoint is rebuilt.
		new ScopedPreferenceStore(InstanceScope.INSTANCE, JDIDebugPlugin.getUniqueIdentifier()).setValue(JDIDebugModel.PREF_FILTER_BREAKPOINTS_FROM_UNRELATED_SOURCES, false);
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		// The listener is registered before the rebuild, so the removeBreakpoint calls below reach
		// breakpointRemoved. Those breakpoints are not tracked yet, so the removals change
		// nothing.
		manager.addBreakpointListener(this);
		IBreakpoint[] breakpoints = manager.getBreakpoints();
		// Indexes container elements and their direct children by id across all workspace models.
		// Deeper descendants are not indexed.
		Map<Long, AbstractModelElement> elementsById = new HashMap<Long, AbstractModelElement>();
		for (Model model : MiremexWorkspace.getWorkspace().getModels()) {
			for (AbstractContainerElement parent : model.getContainers()) {
				elementsById.put(parent.getId(), parent);
				for (AbstractModelElement child : parent.getChildren()) {
					elementsById.put(child.getId(), child);
				}
			}
		}
		// Only Java line breakpoints carrying all three marker attributes are replaced; all others
		// are left as they are.
		if (breakpoints.length != 0) {
			for (int i = 0; i < breakpoints.length; i++) {
				IBreakpoint bp = breakpoints[i];
				if (bp instanceof IJavaLineBreakpoint) {
					try {
						IMarker marker = ((IJavaLineBreakpoint) bp).getMarker();
						Long id = null;
						String property = null;
						Integer line = null;
						// The values are stored as strings, so any other type is ignored. A parse
						// error is caught below, and that breakpoint is then skipped.
						Object aloLine = marker.getAttribute(lineAttribute);
						if (aloLine != null && aloLine instanceof String) {
							line = Integer.parseInt((String) aloLine);
						}
						Object aloId = marker.getAttribute(activeObjectIdAttribute);
						if (aloId != null && aloId instanceof String) {
							id = Long.parseLong((String) aloId);
						}
						Object aloProperty = marker.getAttribute(propertyNameAttribute);
						if (aloProperty != null && aloProperty instanceof String) {
							property = (String) aloProperty;
						}
						if (id != null && property != null && line != null) {
							AbstractModelElement element = elementsById.get(id);
							// The type name is the model's package plus the container's name, or
							// plus the primary element of a child's Java resource. For example,
							// "a.b" and "Order" give "a.b.Order".
							String javaMethodName;
							String javaPackageName = element.getModel().getJavaPackageName();
							String prefix = javaPackageName + ".";
							if (element instanceof AbstractContainerElement) {
								javaMethodName = prefix + element.getName();
							} else {
								javaMethodName = prefix + element.getJavaResource().getPrimaryElement().getName();
							}
							// The JDT line and the enabled state are read before the removal, so
							// the replacement keeps both. The replacement is persisted with the
							// stored property-relative line.
							int bpLine = ((IJavaLineBreakpoint) bp).getLineNumber();
							boolean initialEnabled = bp.isEnabled();
							IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
							breakpointManager.removeBreakpoint(bp, true);
							BreakpointInfo bpInfo = new BreakpointInfo(property, javaMethodName, line, marker.getResource(), element);
							ManagedLineBreakpoint miremexBp = new ManagedLineBreakpoint(marker.getResource(), javaMethodName, bpLine, bpInfo, true, initialEnabled);
							miremexBp.install();
						}
					} catch (CoreException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// After every generation, relocates the tracked breakpoints of the regenerated compilation
		// unit to the new position of their property.
		SourceManager.addStaticGenerationListener(new IGenerationListener() {

			@Override
			public void beforeGenerate(JavaResource javaResource, int generatonMode) {
			}

			@Override
			public void afterGenerate(JavaResource javaResource, int generatonMode) {
				IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
				IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();

				// Only mode 1, read from the resource itself rather than from the parameter,
				// triggers relocation.
				if (javaResource.getGeneratonMode() != 1) {
					return;
				}

				if (breakpoints.length == 0) return;

				if (javaResource == null) {
					return;
				}
				// New breakpoints are collected in newBps and added after the loop, so this
				// iteration never visits them.
				Iterator<Map.Entry<IBreakpoint, BreakpointInfo>> infoIterator = breakpointInfos.entrySet().iterator();
				Map<IBreakpoint, BreakpointInfo> newBps = new HashMap<>();
				while (infoIterator.hasNext()) {
					try {
						Map.Entry<IBreakpoint, BreakpointInfo> infoPair = infoIterator.next();
						BreakpointInfo bpInfo = infoPair.getValue();
						IBreakpoint bp = infoPair.getKey();
						// The owner is either the primary element itself or a direct child with
						// the stored element name. If neither matches, the owner stays null and
						// the breakpoint is left alone.
						if (bpInfo.getResource2().equals(javaResource.getCompilationUnit().getResource())) {
							AbstractModelElement owner = null;
							AbstractModelElement primaryElement = javaResource.getPrimaryElement();
							String infoElementName = bpInfo.getElementName();
							if (primaryElement.getName().equals(infoElementName)) {
								owner = primaryElement;
							} else if (primaryElement instanceof AbstractContainerElement) {
								for (AbstractModelElement child : ((AbstractContainerElement) primaryElement).getChildren()) {
									if (child.getName().equals(infoElementName)) {
										owner = child;
										break;
									}
								}
							}
							Position position = javaResource.getPosition(owner, bpInfo.getPropertyName());
							if (position != null && owner != null) {
								int offset = position.offset;
								int elementLine = javaResource.getMasterDocument().getLineOfOffset(offset);
								IResource resource = javaResource.getCompilationUnit().getResource();
								String propertyName = bpInfo.getTypeName();
								int bpLineNumber = bpInfo.getLine() + elementLine + 1;
								boolean bpEnabled = bp.isEnabled();
								// Removing the old breakpoint triggers breakpointRemoved, which
								// drops its entry from both maps.
								DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(bp, true);
								// Created with persist false, so install does not add it to
								// breakpointInfos; it is tracked only through newBps. The local
								// propertyName holds the stored type name.
								ManagedLineBreakpoint miremexBp = new ManagedLineBreakpoint(resource, propertyName, bpLineNumber, bpInfo, false, bpEnabled);
								miremexBp.install();
								newBps.put(miremexBp, bpInfo);
							}
						}
					} catch (BadLocationException e) {
						e.printStackTrace();
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
				breakpointInfos.putAll(newBps);
			}

		});
	}

	/**
	 * Remembers IJavaLineBreakpoint for its quick removal
	 *
	 * @param bp      Java line break point
	 * @param activeObjectId active object ID
	 */
	private void registerLineBreakpoint(IJavaLineBreakpoint bp, Long activeObjectId) {
		// The set is created on the first breakpoint for an id. The HashSet ignores a second
		// registration of the same breakpoint.
		Set<IBreakpoint> breakpoints = breakpointsById.get(activeObjectId);
		if (breakpoints == null) {
			Set<IBreakpoint> bps = new HashSet<IBreakpoint>();
			bps.add(bp);
			breakpointsById.put(activeObjectId, bps);
		} else {
			breakpoints.add(bp);
		}
	}

	/**
	 * Toggles code breakpoint for current element property on/off.
	 *
	 * @param activeObject element whose generated java resource contains the breakpoint
	 * @param focusObject  element with breakpoint placed in it
	 * @param propertyName name of property associated with breakpoint
	 * @param lineNumber   line number in property code for breakpoint to toggle
	 */
	public void toggleBreakpoint(AbstractModelElement activeObject, AbstractModelElement focusObject, String propertyName, int lineNumber) {
		// Breakpoints live in the compilation unit of the active object's mode 1 Java resource.
		IResource resource = activeObject.getJavaResource(1)
				.getCompilationUnit().getResource();
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		boolean found = false;
		Map.Entry<IBreakpoint, BreakpointInfo> bpEntry;
		Iterator<Map.Entry<IBreakpoint, BreakpointInfo>> iterator = breakpointInfos.entrySet().iterator();
		while (iterator.hasNext()) {
			bpEntry = iterator.next();
			BreakpointInfo info = bpEntry.getValue();
			// Stored lines are one-based and lineNumber is zero-based, hence the +1. The element
			// name is not compared; the position is looked up for focusObject.
			if (info.getResource2().equals(resource) && propertyName.equals(info.getPropertyName()) && info.getLine() == lineNumber + 1) {
				try {
					JavaResource javaResource = activeObject.getJavaResource(1);
					Position position = javaResource.getPosition(focusObject, propertyName);
					// When the property or the JDT breakpoint cannot be found, the next entry is
					// tried instead of giving up.
					if (position == null) continue;
					int offset = position.offset + 1;
					int elementLine = javaResource.getMasterDocument().getLineOfOffset(offset);
					IJavaLineBreakpoint bp = JDIDebugModel.lineBreakpointExists(resource, info.getTypeName(), lineNumber + elementLine + 1);
					if (bp == null) {
						continue;
					}
					// The removal reaches breakpointRemoved, which drops the info. No matching
					// breakpoint means the toggle adds one.
					breakpointManager.removeBreakpoint(bp, true);
					found = true;
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (found) {
			return;
		}
		addBreakpoint(propertyName, lineNumber, activeObject, focusObject);
	}

	private void addBreakpoint(String propertyName, int lineNumber, AbstractModelElement activeObject, AbstractModelElement focusObject) {
		JavaResource javaResource = activeObject.getJavaResource(1);
		Position position = javaResource != null ? javaResource.getPosition(focusObject, propertyName) : null;
		// Java resource may not be ready, in this case we try to build it
		// and then continue
		if (javaResource == null || position == null) {
			// Pending changes are applied and the active object's model is built under a busy
			// cursor, then the resource is fetched again. Build errors are only printed.
			ActionUtilities.applyChanges();
			Collection<Model> models = new LinkedList<Model>();
			models.add(activeObject.getModel());
			BuildJob job = new BuildJob(models, Display.getDefault(), false);
			try {
				PlatformUI.getWorkbench().getProgressService().busyCursorWhile(job);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			javaResource = activeObject.getJavaResource(1);
		}
		// When the position is still missing after the build, nothing is added.
		position = javaResource != null ? javaResource.getPosition(focusObject, propertyName) : null;
		if (position != null) {
			try {
				int offset = position.offset + 1;
				int elementLine = javaResource.getMasterDocument().getLineOfOffset(offset);
				int bpLineNumber = lineNumber + elementLine + 1;
				String javaMethodName;
				String javaPackageName = focusObject.getModel().getJavaPackageName();
				String prefix = javaPackageName + ".";
				if (focusObject instanceof AbstractContainerElement) {
					javaMethodName = prefix + focusObject.getName();
				} else {
					javaMethodName = prefix + focusObject.getJavaResource().getPrimaryElement().getName();
				}
				IResource resource = javaResource.getCompilationUnit().getResource();
				// An existing JDT breakpoint with the same type and line is left as is, so calling
				// this twice does not duplicate it.
				if (JDIDebugModel.lineBreakpointExists(resource, javaMethodName, bpLineNumber) != null) {
					return;
				}
				// The info keeps the one-based property line, so it matches getBreakpointsLine and
				// the +1 test in toggleBreakpoint.
				BreakpointInfo bpInfo = new BreakpointInfo(propertyName, javaMethodName, lineNumber + 1, resource, focusObject);
				ManagedLineBreakpoint miremexBp = new ManagedLineBreakpoint(resource, javaMethodName, bpLineNumber, bpInfo, true, true);
				miremexBp.install();
			} catch (CoreException e) {
				e.printStackTrace();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the list of breakpoint lines for {@code propertyName} of active object {@code activeObject}.
	 *
	 * @param activeObject element owning the property
	 * @param propertyName
	 * @return
	 */
	public List<Integer> getBreakpointsLine(AbstractModelElement activeObject, String propertyName) {
		// Returns the stored one-based lines of persisted breakpoints that match this resource,
		// property and element name. The order follows the map's iteration.
		List<Integer> linesWithBreakpoints = new LinkedList<>();
		if (breakpointInfos.isEmpty()) {
			return linesWithBreakpoints;
		}
		IResource resource3 = activeObject.getJavaResource(1).getCompilationUnit().getResource();
		for (BreakpointInfo info : breakpointInfos.values()) {
			if (info.getResource2().equals(resource3) && info.getPropertyName().equals(propertyName)) {
				if (info.getElementName().equals(activeObject.getName())) {
					linesWithBreakpoints.add(info.getLine());
				}
			}
		}
		return linesWithBreakpoints;
	}

	public void updateBreakpoints(List<Object> updateEvent) {
		// Reads five positional items: a Long id, a String property, a Set of zero-based lines,
		// the active object and the focused element. An item of the wrong type stays null, and a
		// list shorter than five throws NoSuchElementException.
		Iterator<Object> updateEventIterator = updateEvent.iterator();
		Long activeObjectId = null;
		String property = null;
		Set<Integer> breakpointsLine = null;
		AbstractModelElement activeObject = null, focusedElement = null;
		Object temp = updateEventIterator.next();
		if (temp instanceof Long) {
			activeObjectId = (Long) temp;
		}
		temp = updateEventIterator.next();
		if (temp instanceof String) {
			property = (String) temp;
		}

		temp = updateEventIterator.next();
		if (temp instanceof Set) {
			breakpointsLine = (Set<Integer>) temp;
		}
		temp = updateEventIterator.next();
		if (temp instanceof AbstractModelElement) {
			activeObject = (AbstractModelElement) temp;
		}
		temp = updateEventIterator.next();
		if (temp instanceof AbstractModelElement) {
			focusedElement = (AbstractModelElement) temp;
		}
		// Passing -1 for both bounds removes every breakpoint of the property for the id; each
		// line is then added afresh. A null line set fails at the loop.
		removeBreakpointsInRange(activeObjectId, -1, -1, property);
		for (Integer line : breakpointsLine) {
			addBreakpoint(property, line, activeObject, focusedElement);
		}
		return;
	}

	/**
	 * Removes the breakpoints of the property whose line lies in [{@code from}, {@code currentLine});
	 * if both are -1, removes all breakpoints of the property. Otherwise the breakpoints below the range
	 * are shifted up by the size of the range.
	 *
	 * @param activeObjectId  Active Object ID
	 * @param from        lower boundary of the range
	 * @param currentLine upper boundary of the range
	 * @param propertyName
	 */
	private void removeBreakpointsInRange(Long activeObjectId, int from, int currentLine, String propertyName) {
		Set<IBreakpoint> bpX = breakpointsById.get(activeObjectId);
		Set<IBreakpoint> bpsToRemove = new HashSet<IBreakpoint>();
		boolean initializeCalled = false;

		if (bpX != null) {
			for (IBreakpoint deletedBP : bpX) {
				BreakpointInfo info = breakpointInfos.get(deletedBP);
				if (info.getPropertyName().equals(propertyName)) {
					int line = (info.getLine() - 1);
					boolean moved = line < currentLine && line >= from;
					// Depends only on the bounds. When no breakpoint matches it stays false, and
					// the shift below then runs.
					initializeCalled = from == -1 && currentLine == -1;
					if (moved || initializeCalled) {
						bpsToRemove.add(deletedBP);
					}
				}
			}
		}
		// Removal happens after the scan because breakpointRemoved removes from the very sets
		// being iterated.
		for (IBreakpoint backToJavaBP : bpsToRemove) {
			try {
				DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(backToJavaBP, true);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if (!initializeCalled) {
			// For the 5–8 example, stored lines at or above 9 are moved by -3. With -1 and -1 and
			// nothing matched, the shift is 0.
			shiftBreakpoints(activeObjectId, currentLine + 1, -(currentLine - from), propertyName);
		}
	}

	private void shiftBreakpoints(Long activeObjectId, int currentLine, int linesNumber, String propertyName) {
		// Changes only the stored lines in the infos; the JDT breakpoints and their markers stay
		// where they are.
		Set<IBreakpoint> bpX = breakpointsById.get(activeObjectId);
		if (bpX != null) {
			for (IBreakpoint breakpoint : bpX) {
				BreakpointInfo info = breakpointInfos.get(breakpoint);
				if (info.getPropertyName().equals(propertyName) && info.getLine() >= currentLine) {
					info.shiftLine(linesNumber);
				}
			}
		}
	}

	@Override
	public IPosition[] getBreakPoints() {
		// Returns null; breakpoints are reported through getBreakpointsLine instead.
		return null;
	}

	@Override
	public void moveBreakPoint(IPosition position, int lineNumber) {
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		// The breakpoint is removed from the first set that holds it. install registers each
		// breakpoint under one id only.
		if (ignoreRemovals) return;
		breakpointInfos.remove(breakpoint);
		for (Set<IBreakpoint> ibSet : breakpointsById.values()) {
			if (ibSet.remove(breakpoint)) {
				break;
			}
		}
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	@Override
	public void recreateBreakpoints(IFile mainResource) {
		// Only breakpoints on the given file are considered, and a null file leaves everything
		// unchanged.
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		IBreakpoint[] breakpoints = breakpointManager.getBreakpoints();

		for (int i = 0; i < breakpoints.length; i++) {
			IBreakpoint bp = breakpoints[i];
			IMarker marker = bp.getMarker();
			IResource resource3 = marker.getResource();
			IPath resourcePath = resource3.getFullPath();
			if (mainResource != null && resourcePath.equals(mainResource.getFullPath())) {
				try {
					Map attributes = marker.getAttributes();
					Object property = attributes.get(propertyNameAttribute);
					// A breakpoint that carries the property attribute is skipped.
					if (property != null) {
						continue;
					}
					Integer line = null;
					String javaTypeName = null;
					// These are JDT's own marker attributes, giving the one-based line and the
					// qualified type name.
					Object aloLine = attributes.get("lineNumber");
					if (aloLine != null && aloLine instanceof Integer) {
						line = (Integer) aloLine;
					}
					Object aloType = attributes.get("org.eclipse.jdt.debug.core.typeName");
					if (aloType != null && aloType instanceof String) {
						javaTypeName = aloType.toString();
					}
					// Only a breakpoint with its info is recreated: install needs it, and the old one
					// is removed first.
					if (line != null && javaTypeName != null && breakpointInfos.containsKey(bp)) {
						// The info is removed before removeBreakpoint, so the listener finds
						// nothing to drop. The same info is then reused, unchanged, for the
						// replacement.
						BreakpointInfo bpInfo = breakpointInfos.remove(bp);
						boolean initialEnabled = bp.isEnabled();
						breakpointManager.removeBreakpoint(bp, true);
						ManagedLineBreakpoint miremexBp = new ManagedLineBreakpoint(resource3, javaTypeName, line, bpInfo, true, initialEnabled);
						miremexBp.install();
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The line is one-based and relative to the property's code, and shiftLine changes it in
	 * place. The element is the focus element; its name and id link the breakpoint to the model.
	 */
	private class BreakpointInfo {
		private String propertyName;
		private String typeName;
		private int line;
		private IResource resource;
		private AbstractModelElement element;

		public BreakpointInfo(String propertyName, String typeName, Integer line, IResource resource, AbstractModelElement element) {
			this.propertyName = propertyName;
			this.typeName = typeName;
			this.line = line;
			this.resource = resource;
			this.element = element;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public String getTypeName() {
			return typeName;
		}

		public int getLine() {
			return line;
		}

		public IResource getResource2() {
			return resource;
		}

		public void shiftLine(int linesNumber) {
			line += linesNumber;
		}

		public String getElementName() {
			return element.getName();
		}

		public AbstractModelElement getElement() {
			return element;
		}
	}

	private class ManagedLineBreakpoint extends JavaLineBreakpoint {

		private IJavaLineBreakpoint breakpoint;
		private BreakpointManager.BreakpointInfo info;
		private boolean persist;

		public ManagedLineBreakpoint(IResource resource, String typeName,
									 int lineNumber, BreakpointInfo bpInfo, boolean toPersist, boolean initialEnabled) throws CoreException {
			// There is no character range (-1, -1) and the hit count is 0. The true argument asks
			// JDT to add the breakpoint to the breakpoint manager as it is created.
			super(resource, typeName, lineNumber, -1, -1, 0, true, new HashMap(10));
			this.setEnabled(initialEnabled);
			breakpoint = this;
			info = bpInfo;
			persist = toPersist;
		}

		/**
		 * Must follow construction, or the breakpoint exists in JDT but is unknown to this manager
		 * and loses its model link on restart.
		 */
		public void install() throws CoreException {
			IMarker marker = breakpoint.getMarker();
			Long id = info.getElement().getId();
			marker.setAttribute(activeObjectIdAttribute, id.toString());
			marker.setAttribute(propertyNameAttribute, info.getPropertyName());
			Integer line = info.getLine();
			marker.setAttribute(lineAttribute, line.toString());
			// Only persisted breakpoints go into breakpointInfos. Every breakpoint is registered
			// by element id.
			if (persist) {
				breakpointInfos.put(breakpoint, info);
			}
			registerLineBreakpoint(breakpoint, id);
		}

		@Override
		@SuppressWarnings({"rawtypes"})
		public Object getAdapter(Class x) {
			// Labels read "model - element [property: line]" with the JDT line, for example "Shop
			// - Order [body: 43]". Every other adapter request goes to the superclass.
			if (x.equals(IElementLabelProvider.class)) {
				return new BreakpointLabelProvider() {
					@Override
					protected String getLabel(TreePath elementPath, IPresentationContext context, String columnId, int currentLabel) throws CoreException {
						StringBuilder label = new StringBuilder();
						if (info != null) {
							String modelName = info.getElement().getModel().getName();
							String focusElementName = info.getElementName();
							String property = info.getPropertyName();
							Integer line = getLineNumber();
							label.append(modelName);
							label.append(" - ");
							label.append(focusElementName);
							label.append(" [");
							label.append(property);
							label.append(": ");
							label.append(line);
							label.append("]");
							return label.toString();
						} else {
							return super.getLabel(elementPath, context, columnId, currentLabel);
						}
					}
				};
			}
			return super.getAdapter(x);
		}
	}
}
