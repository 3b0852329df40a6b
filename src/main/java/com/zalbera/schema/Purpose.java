package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * A number purpose represent a particular usage.
 */
public class Purpose extends Resource {
	/** Supported statuses */
	public static enum Status {
		ALLOCATED, AVAILABLE, RESERVED
	}

	/** Supported filters */
	public static enum Filter {
		COUNTRY,
		DEV_ID,
		FREEPHONE,
		LABELS,
		PROVIDER,
		SMS_ENABLED,
		STATUS
	}

	/** Enum-String BiDirectionalMap */
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();

	/** Enum-String BiDirectionalMap */
	public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();

	static {
		// The keys are the JSON property names the getters read, such as "smsEnabled".
		filterMap.put("country", Filter.COUNTRY);
		filterMap.put("devId", Filter.DEV_ID);
		filterMap.put("freePhone", Filter.FREEPHONE);
		filterMap.put("labels", Filter.LABELS);
		filterMap.put("provider", Filter.PROVIDER);
		filterMap.put("smsEnabled", Filter.SMS_ENABLED);
		filterMap.put("status", Filter.STATUS);
		// Status strings are lower case, and any other string makes getStatus return null.
		statusMap.put("allocated", Status.ALLOCATED);
		statusMap.put("available", Status.AVAILABLE);
		statusMap.put("reserved", Status.RESERVED);
	}

	/**
	 * To be used when creating a new purpose
	 * @param session Session the Purpose will be bound to
	 */
	public Purpose(Session session) {
		// A new purpose is posted to the collection path and starts neither loaded nor created.
		super(session, "services/zalbera/numbers");
	}

	/**
	 * To be used when updating an existing purpose
	 * @param session Session the Purpose will be bound to
	 * @param devId Dev Id of the target purpose
	 */
	public Purpose(Session session, String devId) {
		super(session, "services/zalbera/numbers/" + devId);
		// The devId is already part of the path, so the purpose counts as existing.
		created = true;
	}

	/**
	 * Used internally for adding purpose objects to collection refreshes
	 * @param session Session used for retrieving the collection
	 * @param json The JSON for this object
	 */
	protected Purpose(Session session, JSONObject json) {
		// The devId segment is added only when the JSON carries one.
		super(session, "services/zalbera/numbers" + (json.containsKey("devId")
				? "/" + json.get("devId")
				: ""), json);
	}

	/**
	 * @return The arbitrary identifier that can be used to get a new purpose
	 */
	public String getDevId() {
		return getStringValue("devId");
	}

	/**
	 * Sets the arbitrary identifier for this purpose. This only works on
	 * objects that are not yet created
	 * @param devId
	 * @return Itself, for fluent-ish methods
	 * @throws Error If this object is already created
	 */
	public Purpose setDevId(String devId) {
		// Once created, the devId is part of the path, so it is frozen. This throws Error, not
		// ZalberaException.
		if (isCreated()) throw new Error("You cannot change this");
		putChange("devId", devId);
		return this;
	}

	/**
	 * @return The provider for this simple
	 */
	public String getProvider() {
		return getStringValue("provider");
	}

	/**
	 * Changes the provider for this simple
	 * @param provider The provider
	 * @return Itself, for fluent-ish methods
	 */
	public Purpose setProvider(String provider) {
		putChange("provider", provider);
		return this;
	}

	/**
	 * @return Flag indicating whether sending SMS is authorised
	 */
	public Boolean isSmsEnabled() {
		return getBooleanValue("smsEnabled");
	}

	/**
	 * Changes whether SMS should be sent to this simple
	 * @param smsEnabled Whether to enable sending SMS
	 * @return Itself, for fluent-ish methods
	 */
	public Purpose setSmsEnabled(Boolean smsEnabled) {
		putChange("smsEnabled", smsEnabled);
		return this;
	}

	/**
	 * @return Flag indicating whether receiving call is free
	 */
	public Boolean isFreePhone() {
		return getBooleanValue("freePhone");
	}

	/**
	 * Changes whether calls to this simple should be free
	 * @param freePhone Whether calls to this simple are free
	 * @return Itself, for fluent-ish methods
	 */
	public Purpose setFreePhone(Boolean freePhone) {
		putChange("freePhone", freePhone);
		return this;
	}

	/**
	 * @return The country of the simple
	 */
	public String getCountry() {
		return getStringValue("country");
	}

	/**
	 * Changes the country associated with this simple
	 * @param country The code for the associated country
	 * @return Itself, for fluent-ish methods
	 */
	public Purpose setCountry(String country) {
		putChange("country", country);
		return this;
	}

	/**
	 * @return Arbitrary labelling for clustering and filtering purposes
	 */
	public List<String> getLabels() {
		// Never null. An unset value gives an empty list.
		return getStringArray("labels");
	}

	/**
	 * Changes the labels for this simple
	 * @param labels An array of labels that replace the previous ones
	 * @return Itself, for fluent-ish methods
	 */
	public Purpose setLabels(List<String> labels) {
		// putChange turns the list into a JSONArray, replacing all previous labels.
		putChange("labels", labels);
		return this;
	}

	/**
	 * @return A date until which the simple is reserved, null otherwise
	 */
	public Date getReservedUntil() {
		// Held as a zulu string. An unparseable value throws Error.
		return getDateValue("reservedUntil");
	}

	/**
	 * @return One of the Simple statuses
	 */
	public Status getStatus() {
		Status out = null;

		String s = getStringValue("status");
		if (s != null) out = statusMap.get(s);

		return out;
	}

	/**
	 * Changes the status of this simple
	 * @param status One of the simple statuses<ul><li>allocated</li><li>
	 * available</li><li>reserved</li></ul>
	 * @return Itself, for fluent-ish methods
	 */
	public Purpose setStatus(Status status) {
		// Stores the lower-case string form.
		putChange("status", statusMap.getKey(status));
		return this;
	}

	/**
	 * @return The user that created this Simple
	 */
	public String getUid() {
		return getStringValue("uid");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#create()
	 */
	@Override
	public Purpose create() {
		return (Purpose) super.create();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#delete()
	 */
	@Override
	public Purpose delete() {
		return (Purpose) super.delete();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#save()
	 */
	@Override
	public Purpose save() {
		return (Purpose) super.save();
	}
}
