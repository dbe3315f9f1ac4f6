/*
 * Looks up a model element by numeric id across every model of the global workspace context.
 * findElement checks each model's own id, then searches each top-level child with
 * findElementInTree, a recursive depth-first walk, and returns the first match in model and child
 * order. A miss is logged and returns null.
 */
package com.miremex.debug;

import com.miremex.objectmodel.elements.MireMexWorkspace;
import com.miremex.objectmodel.elements.IReadContainer;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.util.ErrorHandlingUtils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Provides useful common methods 
 */
public class Utilities 
{
    public static OMAbstractModelElement findElement(long elementId)
    {
        OMAbstractModelElement element = null;
        final Collection<OMModel> models = MireMexWorkspace.getGlobalContext().getModels();
        for (final Iterator<OMModel> it = models.iterator(); it.hasNext();) 
        {
            OMModel model = it.next();
            if(model.getId()==elementId)
            {
                element =  model;
                break;
            }
            // Model children are walked here directly, since the recursive helper descends only
            // into IReadContainer elements.
            for (Iterator childrenIterator=model.getChildren().iterator(); childrenIterator.hasNext();) 
            {
                OMAbstractModelElement modelChild = (OMAbstractModelElement) childrenIterator.next();
                element = findElementInTree(modelChild, elementId);
                if(element!=null) break;
            }
            // Leaves the outer loop too once a child subtree has yielded the element.
            if(element!=null) break;
        }
        
        if(element==null)
        {
            ErrorHandlingUtils.log("Could not find element with id=" + elementId);
        }
        
        return element;
    }
    
    private static OMAbstractModelElement findElementInTree(OMAbstractModelElement element, long elementId)
    {
        OMAbstractModelElement result = null;
        // An element is checked before its children, so a matching parent wins over matching
        // descendants; elements that are not containers end the recursion.
        if(element.getId()==elementId)
        {
            result = element;
        } else
        {
            if( element instanceof IReadContainer)
            {
                IReadContainer container = (IReadContainer) element;
                for (Iterator it = container.getChildren().iterator(); it.hasNext();) {
                    OMAbstractModelElement next = (OMAbstractModelElement) it.next();
                    result = findElementInTree(next, elementId);
                    // Stops at the first child subtree that yields a match.
                    if(result!=null) break;
                }
            }
        }
        return result;
    }
}
