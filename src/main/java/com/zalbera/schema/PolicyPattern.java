package com.zalbera.schema;

import org.json.simple.JSONObject;

/**
 * Used internally for feeding policies to users and applications
 */
public class PolicyPattern extends ObjectBase {
	/**
	 * Creates an empty policy pattern
	 */
	public PolicyPattern() {
		// Not a Resource, so it holds no session. Its values reach the server only through
		// getChanges of an object that contains it.
		super(new JSONObject());
	}

	/**
	 * @return The name of this policy template
	 */
	public String getName() {
		return getStringValue("name");
	}

	/**
	 * Changes the name of this policy template
	 * @param name Arbitrary name of this template
	 * @return Itself, for fluent-ish methods
	 */
	public PolicyPattern setName(String name) {
		putChange("name", name);
		return this;
	}

	/**
	 * @return The URI template this policy applies to
	 */
	public String getMatch() {
		return getStringValue("match");
	}

	/**
	 * Changes the URI template this policy applies to
	 * @param match A URI pattern
	 * @return Itself, for fluent-ish methods
	 */
	public PolicyPattern setMatch(String match) {
		putChange("match", match);
		return this;
	}
}
