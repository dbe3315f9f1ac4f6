/*
 * Stand-in for the MireMex core (com.miremex.core): a model's Eclipse Java project and the Java
 * resources generated into it, one per class. The stand-in generates one file per class for every
 * generation mode, so a class has one Java resource.
 */
package com.miremex.objectmodel.support;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ModelWorkSupport {

	private final OMModel model;
	private final Map<OMAbstractModelElement, JavaResource> javaResources = new ConcurrentHashMap<>();

	public ModelWorkSupport(OMModel model) {
		this.model = model;
	}

	/**
	 * The Java resource of the class that holds the element, whether generated or not.
	 */
	public static JavaResource tryGetJavaResource(OMAbstractModelElement element, GenerationMode mode) {
		OMAbstractModelElement primaryElement = element;
		while (primaryElement.getParent() != null && !(primaryElement.getParent() instanceof OMModel)) {
			primaryElement = primaryElement.getParent();
		}
		ModelWorkSupport work = MireMexWorkspace.getGlobalContext().getModelWorkSupport(element.getModel());
		return work.javaResources.computeIfAbsent(primaryElement, primary -> new JavaResource(primary, work.getBuildEclipseProject()));
	}

	public IProject getBuildEclipseProject() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(model.getName());
	}

	/**
	 * @param path the full path of a generated file in the workspace
	 */
	public JavaResource findJavaResource(IPath path) {
		for (JavaResource resource : javaResources.values()) {
			if (resource.getCompilationUnit().getResource().getFullPath().equals(path)) {
				return resource;
			}
		}
		return null;
	}
}
