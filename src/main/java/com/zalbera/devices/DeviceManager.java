package com.zalbera.devices;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Device;
import com.zalbera.schema.EventGroups;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Metadata;
import com.zalbera.util.Util;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * <b>DeviceManager</b>
 * <p>
 * Manages devices linked to a user's account.
 *
 *
 */
public class DeviceManager extends Manager {

	private static final String URITYPE = "uritype";
	private static final String VERIFIED = "verified";


	/**
	 * @param session session to operate on
	 */
	public DeviceManager(Session session) {
		// The collection path comes from the path of a fresh Device.
		super(session, new Device(session).getPath());
	}


	/**
	 * @return all devices attached to your MaaS account.
	 */
	public List<DeviceHandler> getAllDevices() {
		return this.getCollection(null);
	}

	/**
	 * @return the collection
	 */
	public List<DeviceHandler> getCollection(CollectionFilter filter) {
		// Filter fields are checked against Device.filterMap before the request. A null filter
		// lists all devices.
		Util.validateFilter(filter, Device.filterMap);
		return (List<DeviceHandler>) super.getCollection(filter, DeviceHandler.class);
	}

	/**
	 * @param deviceId Device Id that you want to fetch
	 */
	public DeviceHandler getDevice(String deviceId) {
		// Wraps a Device built from the id, and the handler keeps that device's path.
		return new DeviceHandler(new Device(this.getSession(), deviceId));
	}

	/**
	 * @param uriScheme tel,mailto,sip, etc
	 * @return all devices of a particular type @see Device.uriType
	 */
	public List<DeviceHandler> getDevicesByType(String uriScheme) {
		return this.getCollection(new CollectionFilter(URITYPE, uriScheme));
	}

	/**
	 * @return all devices that have not yet been verified
	 */
	public List<DeviceHandler> getUnverifiedDevices() {
		// Filters on verified=false.
		return this.getCollection(new CollectionFilter(VERIFIED, Boolean.valueOf(false)));
	}

	/**
	 * @return all devices that have been verified for use with MaaS9
	 */
	public List<DeviceHandler> getVerifiedDevices() {
		return this.getCollection(new CollectionFilter(VERIFIED, Boolean.valueOf(true)));
	}

	/**
	 * Registers a device to a user's zalbera account.
	 * @param deviceId Unique string that identifies a device
	 * @throws ZalberaException if there is a problem creating the device
	 */
	public DeviceHandler registerDevice(String deviceId) {
		// A null password and label are skipped. The device is created on the server before this
		// returns.
		return new DeviceHandler(this.getSession(), deviceId, null, null);
	}

	/**
	 * Verifies a device against a PIN.
	 * This must be a device from the account which is being verified and a valid pin
	 * @param sourceURI Uri of a device registered to your MaaS9 account.
	 * @param targetURI Uri of a device to be verified
	 * @param pin Pin number that was sent to the device you wish to verify
	 * @param mediaURI Uri of the handler for call progress. Can be null. See Call class for full description.
	 * @param retries Number of times you want to retry a sent verification (optional)
	 */
	public DeviceManager verifyDevice(String sourceURI, String targetURI, Number pin, String mediaURI, Number retries) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());
		JSONObject json = new JSONObject();
		// A null mediaURI or retries value is still sent, as a JSON null.
		json.put("PIN", pin);
		json.put("sourceURI", sourceURI);
		json.put("targetURI", targetURI);
		json.put("mediaURI", mediaURI);
		json.put("retries", retries);
		http.post("services/zalbera/deviceVerify", json.toJSONString());
		return this;
	}

	/**
	 * @see <code>Manager.updateEventGroups(String path, EventGroups eventGroups)</code>
	 */
	public EventGroups updateEventGroups(Device device, EventGroups eventGroups) {
		// For a device path p, this gives p/eventgroups.
		String path = new StringBuffer(device.getPath()).append("/eventgroups").toString();
		return super.updateEventGroups(path, eventGroups);
	}

	/**
	 * @see <code>DeviceManager.createMetadata(String resourceUri, String namespace, String key, Metadata metadata)</code>
	 */
	public DeviceManager createMetadata(String resourceUri, Metadata metadata) {
		// Uses the DEFAULT namespace and no key, so the whole structure goes to
		// resourceUri/DEFAULT.
		return this.createMetadata(resourceUri, "DEFAULT", null, metadata);
	}

	/**
	 * @see <code>DeviceManager.createMetadata(String resourceUri, String namespace, String key, Metadata metadata)</code>
	 */
	public DeviceManager createMetadata(String resourceUri, String namespace, Metadata metadata) {
		return this.createMetadata(resourceUri, namespace, null, metadata);
	}

	/**
	 * Create new metadata under URI
	 * @param resourceUri PK of the resource
	 * @param namespace organising principle for the metadata (e.g. "DEFAULT")
	 * @param key specific key within the namespace (if not specified, a full structure is sent)
	 * @param metadata the metadata that you want to send to the API
	 * @return this
	 */
	public DeviceManager createMetadata(String resourceUri, String namespace, String key, Metadata metadata) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());

		// The path is resourceUri/namespace, plus /key when a key is given. For example, "r1",
		// "DEFAULT" and "k" give r1/DEFAULT/k.
		String fullPath = resourceUri + "/" + namespace;
		if (key != null) fullPath += "/"+key;
		// Only the metadata's changes are sent, not its full state.
		http.post(fullPath, metadata.getChanges().toJSONString());

		return this;
	}

	/**
	 * @see <code>DeviceManager.updateMetadata(String resourceUri, String namespace, String key, Metadata metadata)</code>
	 */
	public Metadata updateMetadata(String resourceUri, Metadata metadata) {
		return this.updateMetadata(resourceUri, "DEFAULT", null, metadata);
	}

	/**
	 * @see <code>DeviceManager.updateMetadata(String resourceUri, String namespace, String key, Metadata metadata)</code>
	 */
	public Metadata updateMetadata(String resourceUri, String namespace, Metadata metadata) {
		return this.updateMetadata(resourceUri, namespace, null, metadata);
	}

	/**
	 * Update existing metadata under URI
	 * @param resourceUri PK of the resource
	 * @param namespace organising principle for the metadata (e.g. "DEFAULT")
	 * @param key specific key within the namespace (if not specified, a full structure is sent)
	 * @param metadata the metadata that you want to send to the API
	 * @return a new metadata object - so further changes can be made
	 */
	public Metadata updateMetadata(String resourceUri, String namespace, String key, Metadata metadata) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());

		String fullPath = resourceUri + "/" + namespace;
		if (key != null) fullPath += "/"+key;
		// Uses PUT, where createMetadata uses POST. A new Metadata is built from the response body
		// and returned.
		http.put(fullPath, metadata.getChanges().toJSONString());
		JSONObject obj = (JSONObject)JSONValue.parse(http.getResponseText());

		return new Metadata(obj);
	}

	/**
	 * @see <code>DeviceManager.getMetadata(String resourceUri, String namespace, String key)</code>
	 */
	public Metadata getMetadata(String resourceUri) {
		return this.getMetadata(resourceUri, "DEFAULT", null);
	}

	/**
	 * Fetch metadata under URI
	 * @param resourceUri PK of the resource
	 * @param namespace organising principle for the metadata (e.g. "DEFAULT")
	 * @param key specific key within the namespace (may be null)
	 * @return the fetched metadata
	 */
	public Metadata getMetadata(String resourceUri, String namespace, String key) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());

		String fullPath = resourceUri + "/" + namespace;
		if (key != null) fullPath += "/"+key;
		http.get(fullPath);
		// The response must be a JSON object or the cast throws.
		JSONObject obj = (JSONObject)JSONValue.parse(http.getResponseText());

		return new Metadata(obj);
	}
}
