package com.zalbera.lcr;

import com.zalbera.Session;
import com.zalbera.schema.LcrTrunkGroup;

import org.json.simple.JSONObject;

/**
 * LCR TrunkGroupHandler is a wrapper around LcrTrunkGroup schema that controls
 * LcrTrunkGroupPath
 * 
 */
public class TrunkGroupHandler extends LcrTrunkGroup {

	// constructors
	public TrunkGroupHandler(Session session) {
		super(session);
	}

	/**
	 * Wrap an already created LcrTrunkGroup
	 * 
	 * @param existingTrunkGroup
	 *            - trunk group from which the parameters will be used for
	 *            wrapping
	 */
	public TrunkGroupHandler(LcrTrunkGroup existingTrunkGroup) {
		// Session and JSON come from the wrapped trunk group, so the fields start out identical.
		super(existingTrunkGroup.getSession(), existingTrunkGroup.getJson());
		// The path is copied so the wrapper refers to the same trunk group.
		this.uri = existingTrunkGroup.getPath();
	}

	/**
	 * Wrap an already created LcrTrunkGroup
	 * 
	 * @param existingTrunkGroup
	 *            - trunk group from which the parameters will be used for
	 *            wrapping
	 */
	public TrunkGroupHandler(Session otherSession, LcrTrunkGroup existingTrunkGroup) {
		// The supplied session is used in place of the wrapped group's own session, while its path
		// is kept.
		super(otherSession, existingTrunkGroup.getJson());
		this.uri = existingTrunkGroup.getPath();
	}

	protected TrunkGroupHandler(Session session, JSONObject original) {
		super(session, original);
	}

	public TrunkGroupHandler(Session session, String id) {
		super(session, id);
	}

	// setters
	public void setPath(String path) {
		// The path is overwritten as given, without any check.
		this.uri = path;
	}
}
