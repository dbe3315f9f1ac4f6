/*
 * Stand-in for the MireMex core (com.miremex.core): told when a model starts and stops running.
 */
package com.miremex.ui;

import com.miremex.objectmodel.elements.experiment.IExperiment;

public interface ModelExecutionListener {

	void start(IExperiment experiment);

	void stop(IExperiment experiment);
}
