/*
 * Carries an action and a list of event-group names as a plain JSON object. The action is stored
 * as the string "add" or "remove" and converted to and from Action through actionMap, while the
 * group names stay a string list.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import java.util.List;

import org.json.simple.JSONObject;

public class EventGroups extends ObjectBase {
	
	public enum Action {
		
		ADD, REMOVE
		
	}
	
	public static final BiDirectionalMap<String, Action> actionMap = new BiDirectionalMap<String, Action>();
	
	static {
		
		actionMap.put("add", Action.ADD);
		actionMap.put("remove", Action.REMOVE);
		
	}
	
	public EventGroups(JSONObject obj) {
		
		super(obj);
		
	}
	
	public EventGroups() {
		
		super(new JSONObject());
		
	}

	/**
	 * A missing action gives null; otherwise "add" maps to ADD.
	 */
	public Action getAction() {
		
		Action out = null;
		
		String s = getStringValue("action");
		
		if (s != null) {
			
			out = actionMap.get(s);
			
		}
		
		return out;
		
	}
	
	/**
	 * Stores the reverse-mapped string; for example, Action.REMOVE becomes "remove".
	 */
	public EventGroups setAction(Action action) {
		
		putChange("action", actionMap.getKey(action));
		
		return this;
		
	}

	@SuppressWarnings("unchecked")
	public List<String> getEventGroups() {
		
		return getStringArray("eventGroups");
		
	}
	
	public EventGroups setEventGroups(List<String> eventGroups) {
		
		putChange("eventGroups", eventGroups);
		
		return this;
		
	}

}
