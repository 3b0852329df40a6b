package com.zalbera.devices;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Device;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * <b>DeviceHandler Object</b>
 * <p>
 * This class is used internally by Device object refresh() functionality.
 * <p>
 * If you do a refresh to an existing device record, it will be available to you in the DeviceHandler.
 *
 *
 */
public class DeviceHandler extends Device {

	public DeviceHandler(Device device) {
		// Copies the device's session, JSON and path, so this handler addresses the same record.
		super(device.getSession(), device.getJson());
		this.uri = device.getPath();
	}

	protected DeviceHandler(Session session, JSONObject original) {
		super(session, original);
	}

	public DeviceHandler(Session session, String deviceId) {
		super(session, deviceId);
	}

	public DeviceHandler(Session session, String deviceId, String password, String label) {
		super(session);
		this.setId(deviceId);
		// A null password or label is simply not set. create() runs last so the server receives
		// every field that was set.
		if (password != null) this.setPassword(password);
		if (label != null) this.setLabel(label);
		this.create();
	}

	private static final String OLD_MESSAGES = "oldMessages";
	private static final String NEW_MESSAGES = "newMessages";
	private static final String MESSAGES_WAITING = "messagesWaiting";
	private static final String SERVICE_ZALBERA_DEVICEINDICATORS = "service/zalbera/deviceindicators/";
	private static final String URGENT = "urgent";
	private static final String VOICE = "voice";

	public enum MessageWaitingType {
		VOICE;//right now it's only voice
	}

	/**
	 * @see <code>setVoiceMessagesWaiting(Number newMessages, Number oldMessages, Number newUrgentMessages, Number oldUrgentMessages)</code>
	 * These methods can be called in any combination to set voice messages waiting
	 * @param newMessages Number of new voice messages
	 * @param oldMessages Number of old voice messages
	 */
	public DeviceHandler setVoiceMessagesWaiting(Number newMessages, Number oldMessages) {
		// Leaves the urgent pair null, so only a non-urgent entry is sent.
		return this.setVoiceMessagesWaiting(newMessages, oldMessages, null, null);
	}

	/**
	 * @see <code>setVoiceMessagesWaiting(Number newMessages, Number oldMessages, Number newUrgentMessages, Number oldUrgentMessages)</code>
	 * These methods can be called in any combination to set voice messages waiting
	 * @param newMessages Number of new urgent voice messages
	 * @param oldMessages Number of old urgent voice messages
	 */
	public DeviceHandler setUrgentVoiceMessagesWaiting(Number newMessages, Number oldMessages) {
		return this.setVoiceMessagesWaiting(null, null, newMessages, oldMessages);
	}

	/**
	 * Sets the Message Waiting Indication counters of this device.
	 * @param newMessages Number of new voice messages
	 * @param oldMessages Number of old voice messages
	 * @param newUrgentMessages Number of new urgent voice messages
	 * @param oldUrgentMessages Number of old urgent voice messages
	 */
	@SuppressWarnings("unchecked")
	public DeviceHandler setVoiceMessagesWaiting(Number newMessages, Number oldMessages, Number newUrgentMessages, Number oldUrgentMessages) {
		// Builds one entry per pair that has a non-null count. For example, (3, 1, null, null)
		// sends messagesWaiting: [{type: voice, urgent: false, newMessages: 3, oldMessages: 1}].
		// If all four are null, an empty array is sent.
		JSONObject obj = new JSONObject();
		JSONArray mwi = new JSONArray();

		// A pair with one null value still sends an entry, holding only the non-null count.
		if (newMessages != null || oldMessages != null) {
			JSONObject n = new JSONObject();
			n.put("type", VOICE);
			n.put("urgent", false);
			if (newMessages != null) n.put(NEW_MESSAGES, newMessages);
			if (oldMessages != null) n.put(OLD_MESSAGES, oldMessages);
			mwi.add(n);
		}

		if (newUrgentMessages != null || oldUrgentMessages != null) {
			JSONObject n = new JSONObject();
			n.put("type", VOICE);
			n.put("urgent", true);
			if (newUrgentMessages != null) n.put(NEW_MESSAGES, newUrgentMessages);
			if (oldUrgentMessages != null) n.put(OLD_MESSAGES, oldUrgentMessages);
			mwi.add(n);
		}

		obj.put(MESSAGES_WAITING, mwi);

		ZalberaHttpRequest http = new ZalberaHttpRequest(this.getSession());
		// Posted to service/zalbera/deviceindicators/<userId>/<deviceId>, e.g. .../u1/d1. No field
		// of this object is changed or saved.
		http.post(SERVICE_ZALBERA_DEVICEINDICATORS + this.getSession().getUserId() + "/" + this.getId(), obj.toJSONString());

		return this;
	}

}
