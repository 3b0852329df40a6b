/*
 * Read-only view of a dispatch record, built only from JSON and passing a null path to the
 * superclass. create, save and delete always throw, so instances can only be read. getType turns
 * the JSON type array into Type values through typeMap.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Dispatch extends Resource {
	
	public static final BiDirectionalMap<String, Type> typeMap = new BiDirectionalMap<String, Type>();
	
	static {
		
		typeMap.put("audio", Type.AUDIO);
		typeMap.put("email", Type.EMAIL);
		typeMap.put("im", Type.IM);
		typeMap.put("sms", Type.SMS);
		typeMap.put("video", Type.VIDEO);
		
	}
	
	public enum Type {
		
		AUDIO, EMAIL, IM, SMS, VIDEO
		
	}

	/**
	 * This protected constructor is the only one, so instances come only from this package or from
	 * subclasses.
	 */
	protected Dispatch(Session session, JSONObject original) {
		
		super(session, null, original);
		
	}
	
	@Override
	protected boolean hasId() {
		
		return true;
		
	}
	
	public String getId() {
		
		return getStringValue("id");
		
	}

	/**
	 * Maps each string in the type array in order, so ["sms","email"] gives [SMS, EMAIL]; the
	 * result is unmodifiable and is empty when the array is absent.
	 */
	public List<Type> getType() {
		
		List<Type> out = new ArrayList<Type>();
		
		JSONArray arr = getJsonArray("type");
		
		if (arr != null) {
			
			for (int i = 0; i < arr.size(); i++) {
				
				// The cast requires every array element to be a String; any other element type
				// throws ClassCastException.
				out.add(typeMap.get((String) arr.get(i)));
				
			}
			
		}
		
		return Collections.unmodifiableList(out);
		
	}

	@Override
	public Dispatch create() {
		
		throw new UnsupportedOperationException("You cannot create a Dispatch Resource");
		
	}

	@Override
	public Dispatch delete() {
		
		throw new UnsupportedOperationException("You cannot delete a Dispatch Resource");
		
	}

	@Override
	public Dispatch save() {
		
		throw new UnsupportedOperationException("You cannot modify a Dispatch Resource");
		
	}

}
