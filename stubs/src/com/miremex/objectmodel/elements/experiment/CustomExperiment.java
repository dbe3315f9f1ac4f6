/*
 * Stand-in for the MireMex core (com.miremex.core): an experiment that runs its model's first active object class.
 */
package com.miremex.objectmodel.elements.experiment;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;

public class CustomExperiment extends OMAbstractModelElement implements IExperiment {

	public CustomExperiment(OMModel model, String name) {
		super(model, name);
	}

	@Override
	public String getObjectTypeName() {
		return "Custom Experiment";
	}
}
