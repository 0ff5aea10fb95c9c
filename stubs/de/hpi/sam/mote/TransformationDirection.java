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
	FORWARD(0),
	/**
	 * From the target model to the source model.
	 */
	REVERSE(1),
	/**
	 * A check of the two models for consistency.
	 */
	MAPPING(2);

	/**
	 * The number of the direction.
	 */
	private final int value;

	/**
	 * The constructor.
	 * 
	 * @param value The number of the direction.
	 */
	TransformationDirection(int value) {
		this.value = value;
	}

	/**
	 * @return The number of the direction: 0 forward, 1 reverse, 2 mapping.
	 */
	public int getValue() {
		return this.value;
	}

}
