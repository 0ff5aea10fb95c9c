/*
 * Stand-in for the TGG engine plug-in's factory, which no registry serves. It holds only what
 * this plug-in calls.
 */
package de.hpi.sam.mote;

/**
 * Creates the TGG engine.
 */
public class MoteFactory {

	/**
	 * The one factory instance.
	 */
	public static final MoteFactory eINSTANCE = new MoteFactory();

	/**
	 * Creates a new TGG engine.
	 * 
	 * @return The engine, not yet initialized.
	 */
	public TGGEngine createTGGEngine() {
		return new TGGEngine();
	}

}
