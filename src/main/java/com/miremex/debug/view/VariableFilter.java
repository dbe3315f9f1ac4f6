/*
 * Decides for each debug variable whether a variables view should list it, judged only by its Java
 * modifiers.
 */
package com.miremex.debug.view;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaModifiers;

/**
 * Filter that hides synthetic variables and static final constants.
 */
public class VariableFilter {

    public boolean accept (IVariable  variable) {
    	
    	try {
    		// Variables without Java modifiers always pass, while a DebugException raised when
    		// reading the modifiers hides the variable.
    		if ( !( variable instanceof IJavaModifiers) ) {
    			return true;
    		} 
    		
    		IJavaModifiers mv = (IJavaModifiers)variable;
    		
    		if ( mv.isSynthetic() ) {
    			return false;
    		}
    		
    		if ( mv.isFinal() && mv.isStatic() ) {
    			return false;
    		}
    	} 
    	catch (DebugException e) {
    		e.printStackTrace();
    		return false;
    	}	
        
    	return true;
    }
    
}
