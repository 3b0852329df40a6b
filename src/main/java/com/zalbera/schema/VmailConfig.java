/*
 * Models a voicemail access-number record under "services/zalbera/vmail/accessNumbers" that can be
 * created or deleted but not saved, since save throws UnsupportedOperationException.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class VmailConfig extends Resource {
	
	public VmailConfig(Session session) {
		super(session, "services/zalbera/vmail/accessNumbers");
	}
	
	protected VmailConfig(Session session, JSONObject original) {
		super(session, null, original);
	}
	
	@Override
	protected boolean hasId() {
		return true;
	}
	
	public String getId() {
		return getStringValue("id");
	}	
	
	@Override
	public VmailConfig setId(String id) {
		// The id can be set only before the record exists; afterwards this throws Error and
		// records nothing.
		if (this.isCreated()) {
			throw new Error("You cannot change this");
		} else {
			putChange("id", id);
		}
		return this;
	}
	
	@Override
	public VmailConfig create() {
		return (VmailConfig)super.create();
	}
	
	@Override
	public VmailConfig delete() {
		return (VmailConfig)super.delete();
	}
	
	@Override
	public VmailConfig save() {
		throw new UnsupportedOperationException("You cannot modify a VmailConfig Resource");
	}
}
