/*
 * Stand-in for the MireMex core (com.miremex.core): generates Java resources and tells the
 * generation listeners.
 */
package com.miremex.codegen;

import com.miremex.codegen.markup.JavaResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class SourceManager {

	private static final List<IGenerationListener> generationListeners = new CopyOnWriteArrayList<>();

	public static void addStaticGenerationListener(IGenerationListener listener) {
		generationListeners.add(listener);
	}

	public static void generate(JavaResource resource, IProgressMonitor monitor) throws CoreException {
		for (IGenerationListener listener : generationListeners) {
			listener.beforeGenerate(resource, resource.getGeneratonMode());
		}
		resource.generate(monitor);
		for (IGenerationListener listener : generationListeners) {
			listener.afterGenerate(resource, resource.getGeneratonMode());
		}
	}
}
