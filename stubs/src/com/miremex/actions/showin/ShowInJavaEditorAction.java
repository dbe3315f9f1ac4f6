/*
 * Stand-in for the MireMex core (com.miremex.core): opens the generated code of a model element in
 * the editor of generated code.
 */
package com.miremex.actions.showin;

import com.miremex.codegen.GenerationMode;
import com.miremex.codegen.markup.JavaResource;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.support.ModelWorkSupport;
import com.miremex.util.ErrorHandlingUtils;
import com.miremex.views.fulljava.JavaEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class ShowInJavaEditorAction {

	/**
	 * @param propertyName the property whose code is revealed, or null
	 * @return the editor, or null when the element's code is not generated
	 */
	public static JavaEditor openJavaEditor(IWorkbenchPage page, OMAbstractModelElement element, String propertyName) {
		JavaResource resource = ModelWorkSupport.tryGetJavaResource(element, GenerationMode.MODE_BUILD);
		if (!resource.isFileGenerated()) {
			return null;
		}
		try {
			JavaEditor editor = (JavaEditor) IDE.openEditor(page, (IFile) resource.getCompilationUnit().getResource(), JavaEditor.ID);
			Position position = propertyName != null ? resource.getPosition(element, propertyName) : null;
			if (position != null) {
				editor.selectAndReveal(position.offset + 1, 0);
			}
			return editor;
		} catch (PartInitException e) {
			ErrorHandlingUtils.log(e);
			return null;
		}
	}

	/**
	 * Opens the model's class at the method, or at the 0-based line when it is not negative.
	 */
	public static JavaEditor openJavaEditor(IWorkbenchPage page, OMModel model, String className, String methodName, int line) {
		for (OMAbstractModelElement element : model.getChildren()) {
			if (element.getName().equals(className)) {
				JavaEditor editor = openJavaEditor(page, element, methodName);
				if (editor != null && line >= 0) {
					editor.revealLine(line, true, true);
				}
				return editor;
			}
		}
		return null;
	}
}
