/*
 * Represents a user's device resource, addressed under devices/ plus the session's user id, with
 * an id segment when one is known. Only setId is blocked after creation. The label, password,
 * verification, routing and metadata setters stage changes at any time, and create, save and
 * delete all return the superclass result narrowed to Device. filterMap pairs filter names with
 * the Filter enum declared here.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import java.util.Date;

import org.json.simple.JSONObject;

public class Device extends Resource {
	
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();
	
	static {
		
		filterMap.put("uritype", Filter.URITYPE);
		filterMap.put("verified", Filter.VERIFIED);
		
	}
	
	public enum Filter {
		
		URITYPE, VERIFIED
		
	}

	public Device(Session session) {
		
		// Uses getUserId, not the getActiveUserId that Conference uses.
		super(session, "devices/" + session.getUserId());
		
	}

	/**
	 * Addresses an existing device and sets the inherited created flag.
	 */
	public Device(Session session, String id) {
		
		super(session, "devices/" + session.getUserId() + "/" + id);
		this.created = true;
		
	}

	/**
	 * Appends the id only when the JSON has one; for example, user "u1" and id "phone" give
	 * "devices/u1/phone".
	 */
	protected Device(Session session, JSONObject original) {
		
		super(session, "devices/" + session.getUserId()
				+ (original.containsKey("id")
						? ("/" + original.get("id"))
						: ""), original);
		
	}
	
	
	protected boolean hasId() {
		
		return true;
		
	}
	
	public String getId() {
		
		return getStringValue("id");
		
	}

	/**
	 * The only setter here guarded by isCreated, so the id of an existing device cannot be staged
	 * for change.
	 */
	@Override
	public Device setId(String id) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}
		putChange("id", id);
		
		return this;
		
	}

	public String getLabel() {
		
		return getStringValue("label");
		
	}
	
	public Device setLabel(String label) {
		
		putChange("label", label);
		
		return this;
		
	}

	/**
	 * Write-only: there is no matching getter, so the password exists here only as a staged
	 * change.
	 */
	public Device setPassword(String password) {
		
		putChange("password", password);
		
		return this;
		
	}

	public Boolean isVerified() {
		
		return getBooleanValue("verified");
		
	}
	
	public Device setVerified(Boolean verified) {
		
		putChange("verified", verified);
		
		return this;
		
	}

	public Date getVerifiedDate() {
		
		return getDateValue("verifiedDate");
		
	}
	
	public Device setVerifiedDate(Date verifiedDate) {
		
		putChange("verifiedDate", verifiedDate);
		
		return this;
		
	}

	public Boolean isRoutable() {
		
		return getBooleanValue("routable");
		
	}
	
	public Device setRoutable(Boolean routable) {
		
		putChange("routable", routable);
		
		return this;
		
	}

	public String getUid() {
		
		return getStringValue("uid");
		
	}

	/**
	 * Converts whatever is stored under metadata with toString, so a JSON object value comes back
	 * as its serialized text; absent metadata gives null.
	 */
	public String getMetadata() {
	
		Object o = getValue("metadata");
		
		return (o != null ? o.toString() : null);
		
	}
	
	public Device setMetadata(String metadata) {
		
		putChange("metadata", metadata);
		
		return this;
		
	}

	@Override
	public Device create() {
		
		return (Device) super.create();
		
	}

	@Override
	public Device save() {
		
		return (Device) super.save();
		
	}

	@Override
	public Device delete() {
		
		return (Device) super.delete();
		
	}

}
