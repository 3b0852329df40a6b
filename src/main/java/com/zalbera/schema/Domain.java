/*
 * Represents a domain resource addressed as domains or domains/<name>, with the name serving as
 * its identifier. The name can be set only before creation. create and delete go to the
 * superclass, and save always throws.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class Domain extends Resource {

	public Domain(Session session) {
		
		super(session, "domains");
		
	}

	public Domain(Session session, String name) {
		
		super(session, "domains/" + name);
		this.created = true;
		
	}

	/**
	 * Appends the name when present; for example, name "example" gives "domains/example".
	 */
	protected Domain(Session session, JSONObject original) {
		
		super(session, "domains"
				+ (original.containsKey("name")
						? ("/" + original.get("name"))
						: ""), original);
		
	}
	
	public String getName() {
		
		return getStringValue("name");
		
	}

	public String getOwner() {
		
		return getStringValue("owner");
		
	}
	
	/**
	 * Throws Error once the domain counts as created, so the name can only be staged before
	 * create().
	 */
	public Domain setName(String name) {
		
		if (isCreated()) {
			
			throw new Error("You cannot change this");
			
		}

		putChange("name", name);
		
		return this;
		
	}

	@Override
	public Domain create() {
		
		return (Domain) super.create();
		
	}

	@Override
	public Domain delete() {
		
		return (Domain) super.delete();
		
	}

	@Override
	public Domain save() {
	
		throw new UnsupportedOperationException("You cannot modify a Domain Resource");
		
	}

}
