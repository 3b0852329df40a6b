/*
 * Models an access token owned by the session's user, addressed by "tokens/" plus that user id
 * and, when known, the token id. Getters read stored JSON fields. The three setters record changes
 * via putChange and return this for chaining. Create, save and delete defer to Resource and only
 * narrow the result to Token.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import java.util.Date;

import org.json.simple.JSONObject;

public class Token extends Resource {


	/**
	 * Collection path with no token id, for a new token that create will add.
	 */
	public Token(Session session) {
		super(session, "tokens/" + session.getUserId());
	}
	
	public Token(Session session, String id) {
		super(session, "tokens/" + session.getUserId() + "/" + id);
		this.created = true;
	}
	
	protected Token(Session session, JSONObject original) {
		// With session user "u1" and an id of "t9" the path is "tokens/u1/t9"; without an id it is
		// the collection path "tokens/u1".
		super(session, "tokens/" + session.getUserId() + (original.containsKey("id") ? ("/" + original.get("id")) : ""), original);
	}
	
	@Override
	protected boolean hasId() {
		return true;
	}
	
	public String getId() {
		return this.getStringValue("id");
	}	
	
	public String getSecret() {
		return this.getStringValue("secret");
	}	
	
	public Date getCreateTime() {
		return this.getDateValue("createTime");
	}
	
	public Date getExpiresTime() {
		return this.getDateValue("expiresTime");
	}
	public Token setExpiresTime(Date expiresTime) {
		putChange("expiresTime", expiresTime);
		return this;
	}	
	
	public Number getUsageInterval() {
		return this.getNumberValue("usageInterval");
	}
	public Token setUsageInterval(Number usageInterval) {
		putChange("usageInterval", usageInterval);
		return this;
	}	
	
	public Number getMaxUses() {
		return this.getNumberValue("maxUses");
	}
	public Token setMaxUses(Number maxUses) {
		putChange("maxUses", maxUses);
		return this;
	}	
	
	public Number getUsesRemaining() {
		return this.getNumberValue("usesRemaining");
	}	
	
	public String getUid() {
		return this.getStringValue("uid");
	}	
	
	@Override
	public Token create() {
		return (Token)super.create();
	}
	
	@Override
	public Token save() {
		return (Token)super.save();
	}
	
	@Override
	public Token delete() {
		return (Token)super.delete();
	}
}
