/*
 * Stand-in for the MireMex core (com.miremex.core): what code is generated for, the editors
 * (development) or the model's run (build).
 */
package com.miremex.codegen;

public enum GenerationMode {
	MODE_DEVELOPMENT, MODE_BUILD
}
