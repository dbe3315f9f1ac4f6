/*
 * Stand-in for the MireMex core (com.miremex.core): told before and after a Java resource is
 * generated.
 */
package com.miremex.codegen;

import com.miremex.codegen.markup.JavaResource;

public interface IGenerationListener {

	void beforeGenerate(JavaResource resource, GenerationMode mode);

	void afterGenerate(JavaResource resource, GenerationMode mode);
}
