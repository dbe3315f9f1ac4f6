/*
 * Stand-in for the MireMex core (com.miremex.core): the generated Java file of one class of a
 * model, src.generated/<package>/<Class>.java in the model's project. Each property of the class
 * becomes a method whose body is the property's code, line for line; an active object class also
 * gets a main method that runs its properties in order.
 */
package com.miremex.codegen.markup;

import com.miremex.codegen.GenerationMode;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public class JavaResource {

	private final OMAbstractModelElement primaryElement;
	private final IFile file;
	private volatile IDocument document;
	private volatile SourceMarkers markers = new SourceMarkers(List.of());

	public JavaResource(OMAbstractModelElement primaryElement, IProject project) {
		this.primaryElement = primaryElement;
		this.file = project.getFolder("src.generated").getFolder(primaryElement.getModel().getJavaPackageName().replace('.', '/'))
				.getFile(primaryElement.getName() + ".java");
	}

	public boolean isFileGenerated() {
		return document != null && file.exists();
	}

	public IDocument getMasterDocument() {
		return document;
	}

	public ICompilationUnit getCompilationUnit() {
		return JavaCore.createCompilationUnitFrom(file);
	}

	public OMAbstractModelElement getPrimaryElement() {
		return primaryElement;
	}

	public GenerationMode getGeneratonMode() {
		return GenerationMode.MODE_BUILD;
	}

	public SourceMarkers getMarkers() {
		return markers;
	}

	public Position getPosition(OMAbstractModelElement element, String propertyName) {
		ISourceMarker marker = markers.find(element, propertyName);
		return marker != null ? marker.getPosition() : null;
	}

	/**
	 * Writes the file and records where each property's code stands.
	 */
	public void generate(IProgressMonitor monitor) throws CoreException {
		String name = primaryElement.getName();
		StringBuilder text = new StringBuilder("package " + primaryElement.getModel().getJavaPackageName() + ";\n\npublic class " + name + " {\n");
		List<SourceMarker> newMarkers = new ArrayList<>();
		for (String propertyName : primaryElement.getPropertyNames()) {
			text.append("\tpublic void ").append(propertyName).append("() {");
			int offset = text.length();
			String code = primaryElement.getProperty(propertyName);
			text.append('\n').append(code).append(code.endsWith("\n") ? "" : "\n");
			newMarkers.add(new SourceMarker(primaryElement, propertyName, new Position(offset, text.length() - offset)));
			text.append("\t}\n");
		}
		if (primaryElement instanceof OMActiveObjectClass) {
			text.append("\tpublic static void main(String[] args) {\n\t\t").append(name).append(" self = new ").append(name).append("();\n");
			for (String propertyName : primaryElement.getPropertyNames()) {
				text.append("\t\tself.").append(propertyName).append("();\n");
			}
			text.append("\t}\n");
		}
		text.append("}\n");

		createFolder(file.getParent(), monitor);
		ByteArrayInputStream contents = new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(contents, true, false, monitor);
		} else {
			file.create(contents, true, monitor);
		}
		markers = new SourceMarkers(newMarkers);
		document = new Document(text.toString());
	}

	private static void createFolder(IContainer container, IProgressMonitor monitor) throws CoreException {
		if (!container.exists()) {
			createFolder(container.getParent(), monitor);
			((IFolder) container).create(true, true, monitor);
		}
	}
}
