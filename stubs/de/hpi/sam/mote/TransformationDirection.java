/*
 * Stand-in for the TGG engine plug-in's transformation direction, which no registry serves.
 */
package de.hpi.sam.mote;

/**
 * The direction of a transformation, or MAPPING for a consistency check.
 */
public enum TransformationDirection {
	/**
	 * From the source model to the target model.
	 */
	FORWARD,
	/**
	 * From the target model to the source model.
	 */
	REVERSE,
	/**
	 * A check of the two models for consistency.
	 */
	MAPPING

}
