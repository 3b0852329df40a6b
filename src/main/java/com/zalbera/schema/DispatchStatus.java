/*
 * Tracks the delivery status of a dispatched message as a resource under
 * services/zalbera/dispatcher/, followed by the dispatcher name and an optional id. It exposes the
 * message URI, status, status date and error for reading only, and has no setters. create goes to
 * the superclass, while save and delete always throw. statusMap converts the stored status string
 * to the Status enum.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import java.util.Date;

import org.json.simple.JSONObject;

public class DispatchStatus extends Resource {
	
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();
	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();
	
	static {
		
		filterMap.put("messageURI", Filter.MESSAGE_URI);

		statusMap.put("failed", Status.FAILED);
		statusMap.put("pending", Status.PENDING);
		statusMap.put("sent", Status.SENT);
		
	}
	
	public enum Filter {
		
		MESSAGE_URI
		
	}
	
	public enum Status {
		
		FAILED, PENDING, SENT
		
	}

	/**
	 * Collection path for one dispatcher, used before a status record is created.
	 */
	public DispatchStatus(Session session, String dispatcher) {
		
		super(session, "services/zalbera/dispatcher/" + dispatcher);
		
	}

	/**
	 * Addresses a known record and sets the inherited created flag.
	 */
	public DispatchStatus(Session session, String dispatcher, String id) {
		
		super(session, "services/zalbera/dispatcher/" + dispatcher + "/" + id);
		this.created = true;
		
	}

	protected DispatchStatus(Session session, JSONObject original) {
		// Each segment is added only when its key is present. For example, dispatcher "d1" and id
		// "7" give "services/zalbera/dispatcher/d1/7"; without a dispatcher this becomes
		// "services/zalbera/dispatcher/7".
		super(session, "services/zalbera/dispatcher"
				+ (original.containsKey("dispatcher")
						? ("/" + original.get("dispatcher"))
						: "")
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

	public String getMessageURI() {
		
		return getStringValue("messageURI");
		
	}

	/**
	 * A missing status gives null; otherwise the string is looked up in statusMap, so "sent" gives
	 * SENT.
	 */
	public Status getStatus() {
		
		Status out = null;
		
		String s = getStringValue("status");
		
		if (s != null) {
			
			out = statusMap.get(s);
			
		}
		
		return out;
		
	}
	
	public Date getStatusDate() {
		
		return getDateValue("statusDate");
		
	}

	public String getError() {
		
		return getStringValue("error");
		
	}

	/**
	 * Allowed, unlike save and delete; the result is narrowed to DispatchStatus.
	 */
	@Override
	public DispatchStatus create() {
		
		return (DispatchStatus) super.create();
		
	}

	@Override
	public DispatchStatus delete() {
		
		throw new UnsupportedOperationException("You cannot delete a DispatchStatus Resource");
		
	}

	@Override
	public DispatchStatus save() {
		
		throw new UnsupportedOperationException("You cannot modify a DispatchStatus Resource");
		
	}

}
