package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

/**
 * Particular zalbera services are managed as resources. This class does not
 * specify an inner path
 */
public class Service extends Resource {
	/** Utility class restricting the available statuses */
	public static enum Status {
		ACTIVE, SUSPENDED
	}

	/** Utility bimap for facilitating string-enum and other mappings */
	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();

	static {
		// These status strings are capitalised, unlike Purpose's lower-case ones. Any other string
		// makes getStatus return null.
		statusMap.put("Active", Status.ACTIVE);
		statusMap.put("Suspended", Status.SUSPENDED);
	}

	/**
	 * The only constructor for this class, this serves as a JSON wrapper
	 * @param session The session to which this Resource is bound
	 * @param json The JSON to wrap
	 */
	protected Service(Session session, JSONObject json) {
		// The path is null. The object is built loaded, so reads never trigger a fetch.
		super(session, null, json);
	}

	/**
	 * The Zalbera-relative path to reach this service
	 * @return The service URI
	 */
	public String getServiceURI() {
		return getStringValue("serviceURI");
	}

	/**
	 * The status simply dictates the actual availability of the service
	 * @return One of the statuses<ul><li>Active</li><li>Suspended</li></ul>
	 */
	public Status getStatus() {
		Status out = null;

		String s = getStringValue("status");
		if (s != null) out = statusMap.get(s);

		return out;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#create()
	 */
	@Override
	public Service create() {
		// Services are read-only here, so create, delete and save all throw.
		throw new UnsupportedOperationException("You cannot create a Service Resource");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#delete()
	 */
	@Override
	public Service delete() {
		throw new UnsupportedOperationException("You cannot delete a Service Resource");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#save()
	 */
	@Override
	public Service save() {
		throw new UnsupportedOperationException("You cannot modify a Service Resource");
	}
}
