package com.zalbera.devices;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Filter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.PagedList;
import com.zalbera.schema.Purpose;
import com.zalbera.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * <b>PurposeManager</b>
 * <p>
 * Manages PurposeNumbers linked to a users account
 *
 *
 */
public class PurposeManager extends Manager {

	private static final String SERVICES_ZALBERA_NUMBERS = "services/zalbera/numbers";
	private static final String DEV_ID = "devId";
	private static final String LABELS = "labels";
	private static final String FREE_PHONE = "freePhone";
	private static final String SMS_ENABLED = "smsEnabled";
	private static final String PROVIDER = "provider";
	private static final String COUNTRY = "country";

	/**
	 * @param session session to operate on
	 */
	public PurposeManager(Session session) {
		// Per-user path, so a user id of "u1" gives services/zalbera/numbers/u1.
		super(session, SERVICES_ZALBERA_NUMBERS+"/"+session.getUserId());
	}

	/**
	 * @param session session to operate on
	 */
	public PurposeManager(Session session, boolean isOps) {
		// Uses the base path with no user id segment.
		super(session, SERVICES_ZALBERA_NUMBERS);
	}

	/**
	 * @return all allocated purposeTel attached to your account.
	 */
	public List<PurposeHandler> getAllocatedPurposeNumbers() {
		// Status filters here send the statusMap key for the enum, not the enum itself.
		return this.getCollection(new CollectionFilter("status", Purpose.statusMap.getKey(Purpose.Status.ALLOCATED)));
	}

	/**
	 * @return all purposeTel attached to your account.
	 */
	public List<PurposeHandler> getPurposeNumbersByDevId(String devId) {
		return this.getCollection(new CollectionFilter(DEV_ID, devId));
	}

	/**
	 * @return all purposeTel attached to your account.
	 */
	public List<PurposeHandler> getPurposeNumbersByProvider(String providerId) {
		return this.getCollection(new CollectionFilter(PROVIDER, providerId));
	}

	/**
	 * @return all purposeTel attached to your account.
	 */
	public List<PurposeHandler> getPurposeNumbersBySmsEnabled(boolean smsEnabled) {
		return this.getCollection(new CollectionFilter(SMS_ENABLED, Boolean.valueOf(smsEnabled)));
	}

	/**
	 * @return all purposeTel attached to your account.
	 */
	public List<PurposeHandler> getPurposeNumbersByStatus(Purpose.Status status) {
		return this.getCollection(new CollectionFilter("status", Purpose.statusMap.getKey(status)));
	}

	/**
	 * @return all purposeTel attached to your account.
	 */
	public List<PurposeHandler> getPurposeNumbersByCountry(String country) {
		return this.getCollection(new CollectionFilter(COUNTRY, country));
	}

	/**
	 * @return all purposeTel attached to your account.
	 */
	public List<PurposeHandler> getPurposeNumbersByFreePhone(boolean freePhone) {
		return this.getCollection(new CollectionFilter(FREE_PHONE, Boolean.valueOf(freePhone)));
	}

	/**
	 * You cannot query is label empty. If you need to fetch tels by label, this can be done in one of two ways:
	 * <ul>
	 * <li>You will need to know the exact label string if you are looking for a specific label</li>
	 * <li>You can start with a known substring, and use like filter, e.g. LIKE benchmark%</li>
	 * </ul>
	 *
	 * @return all purposeTel attached to your account.
	 */
 	public List<PurposeHandler> getPurposeNumbersByLabels(String labels) {
		return this.getCollection(new CollectionFilter(LABELS, labels));
	}

	/**
	 * @param freePhone only free phone numbers, or none; null for both
	 * @return the first page of available numbers in the country
	 */
	public PagedList<PurposeHandler> getAvailableNumbersByCountry(String countryCode, String search, Boolean smsEnabled, Boolean freePhone) {
		// A country code is mandatory. A null or empty value throws before any request is made.
		if (countryCode == null || countryCode.length() == 0) throw new ZalberaException("You must supply a valid country code");
		List<Filter> f = new ArrayList<Filter>();
		f.add(new Filter(COUNTRY, countryCode));
		// search is matched against devId. A null search or a null Boolean adds no filter.
		if (search != null) f.add(new Filter(DEV_ID, search));
		if (smsEnabled != null) f.add(new Filter(SMS_ENABLED, smsEnabled));
		if (freePhone != null) f.add(new Filter(FREE_PHONE, freePhone));
		// Results are always restricted to AVAILABLE numbers.
		f.add(new Filter("status", Purpose.statusMap.getKey(Purpose.Status.AVAILABLE)));
		// The fixed paging arguments 0 and 25 give only the first page.
		return (PagedList<PurposeHandler>)this.getCollection(new CollectionFilter(f, 0, 25));
	}

	/**
	 * @param freePhone only free phone numbers, or none; null for both
	 * @return the first page of available numbers in the country
	 */
	public PagedList<PurposeHandler> getAvailableNumbersByCountry(String country, Boolean smsEnabled, Boolean freePhone) {
		// Same as the four-argument form, with no devId search.
		return this.getAvailableNumbersByCountry(country, null, smsEnabled, freePhone);
	}

	/**
	 * @return the collection
	 */
	public List<PurposeHandler> getCollection(CollectionFilter filter) {
		// Filter fields are checked against Purpose.filterMap first. A null filter returns every
		// number.
		Util.validateFilter(filter, Purpose.filterMap);
		return (List<PurposeHandler>) super.getCollection(filter, PurposeHandler.class);
	}

	/**
	 * @return all reserved purposeTel attached to your account.
	 */
	public List<PurposeHandler> getReservedPurposeNumbers() {
		return this.getCollection(new CollectionFilter("status", Purpose.statusMap.getKey(Purpose.Status.RESERVED)));
	}


	/**
	 * @return num(s) that you've purchased
	 */
	public List<PurposeHandler> getAllNumbers () {
		return this.getCollection(null);
	}

	/**
	 * @param numberId the id of the number you want to lookup
	 */
	public PurposeHandler getSpecificNumber(String numberId) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());
		// Sends a GET to the manager path plus /numberId, e.g. services/zalbera/numbers/u1/n42. The
		// response body is wrapped in a new handler.
		http.get(this.getPath()+"/"+numberId);
		JSONObject obj = (JSONObject)JSONValue.parse(http.getResponseText());
		return new PurposeHandler(this.getSession(), obj);
	}
}
