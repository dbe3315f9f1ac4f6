/*
 * Stand-in for the MireMex core (com.miremex.core): generates the Java code of models into their
 * Java projects (created on the first build) and compiles it with JDT.
 */
package com.miremex.actions.model;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.SourceManager;
import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class BuildJob implements IRunnableWithProgress {

	private final List<OMModel> models;
	private final boolean clean;

	/**
	 * @param clean true for a full build, false for an incremental one
	 */
	public BuildJob(List<OMModel> models, Display display, boolean clean) {
		this.models = models;
		this.clean = clean;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException {
		try {
			for (OMModel model : models) {
				IProject project = MireMexWorkspace.getGlobalContext().getModelWorkSupport(model).getBuildEclipseProject();
				if (!project.exists()) {
					createJavaProject(project, monitor);
				}
				for (OMAbstractModelElement child : model.getChildren()) {
					if (child instanceof OMAbstractContainerElement) {
						SourceManager.generate(ModelWorkSupport.tryGetJavaResource(child, GenerationMode.MODE_BUILD), monitor);
					}
				}
				project.build(clean ? IncrementalProjectBuilder.FULL_BUILD : IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
			}
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}

	private static void createJavaProject(IProject project, IProgressMonitor monitor) throws CoreException {
		project.create(monitor);
		project.open(monitor);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, monitor);
		project.getFolder("src.generated").create(true, true, monitor);
		IJavaProject javaProject = JavaCore.create(project);
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions("17", options);
		javaProject.setOptions(options);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src.generated")),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), monitor);
	}
}
