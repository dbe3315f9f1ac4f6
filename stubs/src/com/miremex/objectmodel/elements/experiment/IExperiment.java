/*
 * Stand-in for the MireMex core (com.miremex.core): an experiment runs its model.
 */
package com.miremex.objectmodel.elements.experiment;

import com.miremex.objectmodel.elements.OMModel;

public interface IExperiment {

	OMModel getModel();

	String getName();
}
