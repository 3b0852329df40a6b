/*
 * Exposes a read-only directory listing (telephone, name, address, date and extra info), built
 * only from JSON by its protected constructor with a null path. Create, delete and save all throw
 * UnsupportedOperationException, so an instance is never written back.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import java.util.Date;

import org.json.simple.JSONObject;

public class Whitepage extends Resource {

	protected Whitepage(Session session, JSONObject original) {
		super(session, null, original);
	}
	
	public String getTel() {
		return getStringValue("tel");
	}	
	
	public String getName() {
		return getStringValue("name");
	}	
	
	public String getAddress() {
		return getStringValue("address");
	}	
	
	public Date getDate() {
		return getDateValue("date");
	}	
	
	public String getAdditionalInfo() {
		return getStringValue("additionalInfo");
	}	
	
	@Override
	public Whitepage create() {
		throw new UnsupportedOperationException("You cannot create a Whitepage Resource");
	}
	
	@Override
	public Whitepage delete() {
		throw new UnsupportedOperationException("You cannot delete a Whitepage Resource");
	}
	
	@Override
	public Whitepage save() {
		throw new UnsupportedOperationException("You cannot modify a Whitepage Resource");
	}
}
