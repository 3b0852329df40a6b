package com.zalbera.devices;

import com.zalbera.Session;
import com.zalbera.schema.Purpose;

import org.json.simple.JSONObject;

/**
 * <b>PurposeHandler Object</b>
 * <p>
 * A purpose number record with added allocate() and release() methods
 * <p>
 * <ul>
 * <li> allocate() - this activates the number for use
 * <li> release() - this sets the number back to available
 * </ul>
 *
 *
 */
public class PurposeHandler extends Purpose {

	protected PurposeHandler(Session session, String uri, JSONObject original) {
		super(session, original);
	}

	public PurposeHandler(Session session) {
		super(session);
	}

	public PurposeHandler(Session session, String devId) {
		super(session, devId);
	}

	protected PurposeHandler(Session session, JSONObject original) {
		super(session, original);
	}

	/**
	 * This method is used to allocate a purpose tel as a direct inbound dial number to a user.
	 */
	public PurposeHandler allocate() {
		// The status change is saved immediately, so no separate save() is needed.
		this.setStatus(Purpose.Status.ALLOCATED).save();
		return this;
	}

	/**
	 * This method is used to release a previously allocated purpose tel back to available.
	 */
	public PurposeHandler release() {
		// Sets the status to AVAILABLE and saves at once, the same way allocate does.
		this.setStatus(Purpose.Status.AVAILABLE).save();
		return this;
	}

}
