/*
 * Stand-in for the MireMex core (com.miremex.core): the debugger's registry of open editors of
 * generated code.
 */
package com.miremex.actions.model;

import com.miremex.views.fulljava.JavaEditor;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IStackFrame;

public interface IJavaEditorRegistry {

	/**
	 * @param editorInputPath the full workspace path of the editor's file
	 */
	void registerJavaEditor(JavaEditor editor, IPath editorInputPath);

	void unregisterJavaEditor(JavaEditor editor);

	/**
	 * Whether the frame's code can be shown in an editor of generated code.
	 */
	boolean isLookupEnabled(IStackFrame frame);
}
