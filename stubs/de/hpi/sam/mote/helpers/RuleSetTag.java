/*
 * Stand-in for the TGG engine plug-in's rule set tag, which no registry serves.
 */
package de.hpi.sam.mote.helpers;

/**
 * Names a rule catalog of the engine.
 */
public class RuleSetTag {

	/**
	 * The identifier of the rule catalog.
	 */
	private final String ruleSetID;
	/**
	 * The name of the rule catalog shown to the user.
	 */
	private final String ruleSetName;

	/**
	 * The constructor.
	 * 
	 * @param ruleSetID The identifier of the rule catalog.
	 * @param ruleSetName The name of the rule catalog shown to the user.
	 */
	public RuleSetTag(String ruleSetID, String ruleSetName) {
		this.ruleSetID = ruleSetID;
		this.ruleSetName = ruleSetName;
	}

	/**
	 * @return The identifier of the rule catalog.
	 */
	public String getRuleSetID() {
		return this.ruleSetID;
	}

	/**
	 * @return The name of the rule catalog shown to the user.
	 */
	public String getRuleSetName() {
		return this.ruleSetName;
	}

}
