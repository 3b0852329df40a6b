/*
 * Models one provider's voice-to-text settings for the session's active user, at
 * "services/zalbera/vtt/<providerId>/<activeUserId>". It can be saved but not created or deleted;
 * both of those throw UnsupportedOperationException. Locale and media URI can be set only before
 * the object counts as created.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import java.util.List;

import org.json.simple.JSONObject;

public class Vtt extends Resource {

	public Vtt(Session session, String providerId) {
		// Uses the active user id rather than the session user id. Provider "p1" and active user
		// "u2" give "services/zalbera/vtt/p1/u2".
		super(session, "services/zalbera/vtt/" + providerId + "/" + session.getActiveUserId());
		this.created = true;
	}
	
	protected Vtt(Session session, JSONObject original) {
		// Without "providerId" the path skips that segment: "services/zalbera/vtt/" plus the active
		// user id.
		super(session, "services/zalbera/vtt" + (original.containsKey("providerId") ? ("/" + original.get("providerId")) : "") + "/" + session.getActiveUserId(), original);
	}
	
	public String getProviderId() {
		return getStringValue("providerId");
	}	
	public Vtt setProviderId(String providerId) {
		putChange("providerId", providerId);
		return this;
	}	
	
	public List<String> getFolders() {
		return getStringArray("folders");
	}	
	public Vtt setFolders(List<String> folders) {
		putChange("folders", folders);
		return this;
	}	
	
	public Vtt setLocale(String locale) {
		// Locale is accepted only before the object is created; otherwise Error is thrown and
		// nothing is recorded.
		if (this.isCreated()) {
			throw new Error("You cannot change this");
		} else {
			putChange("locale", locale);
		}
		return this;
	}	
	
	public Vtt setMediaURI(String mediaURI) {
		if (this.isCreated()) {
			throw new Error("You cannot change this");
		} else {
			putChange("mediaURI", mediaURI);
		}
		return this;
	}	
	
	@Override
	public Vtt save() {
		return (Vtt)super.save();
	}
	
	@Override
	public Vtt create() {
		throw new UnsupportedOperationException("You cannot create a Vtt Resource");
	}
	
	@Override
	public Vtt delete() {
		throw new UnsupportedOperationException("You cannot delete a Vtt Resource");
	}
}
