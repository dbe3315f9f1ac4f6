/*
 * Labels debug variables. The icon shows the variable's Java visibility, or marks it as local or
 * as an array, and the text reads name (type) : value. Other elements, and variables that match
 * none of the icon checks, fall back to the base provider, which caches the icons.
 */
package com.miremex.debug.view;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaArrayType;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.swt.graphics.Image;

public class VariablesViewLabelProvider extends ViewLabelProvider {

	@Override
	public Image getImage(Object element) {
		String imgName = null;
		IJavaVariable var = null;	
		if (element instanceof IJavaVariable) {
			var = (IJavaVariable) element;
			try {
				// The checks run in order and the first true one wins, so the array icon is used
				// only for a variable that is neither of any visibility kind nor local. A
				// DebugException leaves no icon name, which gives the base image.
				if      (var.isPublic())         imgName = "icons/obj16/public_co.gif";
				else if (var.isPrivate())        imgName = "icons/obj16/private_co.gif"; 
				else if (var.isProtected())      imgName = "icons/obj16/protected_co.gif"; 
				else if (var.isPackagePrivate()) imgName = "icons/obj16/default_co.gif"; 
				else if (var.isLocal())          imgName = "icons/obj16/localvariable_obj.gif";
				else if (var.getJavaType() instanceof IJavaArrayType) imgName = "icons/obj16/arraypartition_obj.gif";
			} catch (DebugException e) {
				e.printStackTrace();
			}
		}
		if (imgName != null) {
			return getImage(imgName);
		} else {
			return super.getImage(element);
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IVariable) {

			IVariable var = (IVariable) element;

			String name;
			try {
				name = var.getName();
			} catch (DebugException e) {
				name = "<unknown variable>";
			}

			String value;
			try {
				value = var.getValue().getValueString();
			} catch (DebugException e) {
				value = "N/A";
			}

			String type;
			try {
				type = var.getReferenceTypeName();
			} catch (DebugException e) {
				type = "Type N/A";
			}

			// Each part falls back on its own when the debug model fails, for example count (int)
			// : 3 or count (Type N/A) : 3.
			return name + " (" + type + ") : " + value;

		} else {
			return super.getText(element);
		}
	}

}
