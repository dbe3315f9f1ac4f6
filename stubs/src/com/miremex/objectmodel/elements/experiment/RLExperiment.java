/*
 * Stand-in for the MireMex core (com.miremex.core): a reinforcement learning experiment.
 */
package com.miremex.objectmodel.elements.experiment;

import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMModel;

public class RLExperiment extends OMAbstractModelElement implements IExperiment {

	public RLExperiment(OMModel model, String name) {
		super(model, name);
	}

	@Override
	public String getObjectTypeName() {
		return "RL Experiment";
	}
}
