/*
 * Stand-in for the TGG engine plug-in's transformation exception, which no registry serves.
 */
package de.hpi.sam.mote.impl;

/**
 * Thrown when a transformation fails.
 */
public class TransformationException extends Exception {

	/**
	 * The serial version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor.
	 * 
	 * @param message What failed.
	 * @param cause The error that made it fail, or null.
	 */
	public TransformationException(String message, Throwable cause) {
		super(message, cause);
	}

}
