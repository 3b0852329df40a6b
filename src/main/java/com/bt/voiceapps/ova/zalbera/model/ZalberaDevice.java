/*
 * Models one device entry that a server sends as JSON, where each flag is the string "1" or "0",
 * and writes it back in the same form. The JSON constructor reads every field, and fromJsonArray
 * builds a list by handing each array element to it. The address is shown in phone-number format
 * when it parses as one. The description is kept in its raw server form: getDescription maps the
 * app descriptions to display labels, and setDescription maps those labels back. toJson and
 * toJson(List) turn the flags back into "1"/"0" strings for a full or partial update.
 */
package com.bt.voiceapps.ova.zalbera.model;

import android.util.Log;

import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalberaDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TEL_PROTO = "tel:";
	public static final String SIP_PROTO = "sip:";
	public static final String MAIL_PROTO = "mailto:";
	public static final String OVA_WEB_APP = "OVA WEB APP";
	public static final String OVA_MOBILE_APP = "OVA MOBILE APP";
	public static final String OVA_POLYCOM_APP = "OVA POLYCOM APP";
	public static final String OVA_SIP_APP = "OVA SIP APP";
	public static final String OVA_CLI_DEVICE = "OVA3 REGISTERED CLI";
	public static final String OVA_MOBILE_APP_DISPLAY = "My Mobile App";
	public static final String OVA_WEB_APP_DISPLAY = "My Web App";
	public static final String OVA_CLI_DISPLAY = "My Mobile Number";
	private static final String SMS_NOTIFICATION = "SMS";
	public static final String JSON_KEY_DEVICE_ID = "id";
	public static final String JSON_KEY_ADDRESS = "addr";
	public static final String JSON_KEY_ALERT_TRANSCRIPTIONS = "flagAlertTrnsReady";
	public static final String JSON_KEY_ALERT_VOICEMAIL = "flagAlertVMReady";
	public static final String JSON_KEY_ALERT_MISSED_CALL = "flagAlertMissed";
	public static final String JSON_KEY_ALERT_ATTACHTRANSCRIPTION = "flagAlertTrnsAttach";
	public static final String JSON_KEY_ALERT_ATTACHMP3 = "flagAlertVMAttach";
	public static final String JSON_KEY_SEND_ALERTS = "flagSendAlerts";
	public static final String JSON_KEY_DESCRIPTION = "desc";
	public static final String JSON_KEY_VERIFIED_STATUS = "verifyStatus";
	public static final String JSON_KEY_DEVICE_NOTIFY = "deviceNotify";
	public static final String JSON_KEY_DEVICE_NOTIFY_TYPE = "deviceNotifyType";
	public static final String JSON_KEY_PURPOSE_NUMBER = "purposeNumber";
	public static final String JSON_KEY_DEVICE_OUT = "deviceOut";
	public static final String JSON_KEY_ANSWER_TYPE = "flagAnswerType";
	
	/**
	 * Address exactly as received, protocol prefix included; the is*Device prefix checks read this
	 * field, not the formatted address.
	 */
	public String rawAddress;
	public String address;
	public boolean alertTranscriptions;
	public boolean alertVoicemail;
	public boolean alertMissedCall;
	public boolean alertAttachVoiceMail;
	public boolean sendAlerts;
	private String description;
	public boolean verified;
	public String id;
	public boolean deviceOut;
	public boolean deviceNotify = false;
	public String deviceNotifyType ="";
	public boolean purposeNumber;
	/**
	 * Set false by the JSON constructor for web-app and mobile-app devices; stays true for devices
	 * made with the no-argument constructor.
	 */
	public boolean isEditable =true;
	/**
	 * Neither this field nor priority is set by the JSON constructor; both keep their defaults
	 * unless a caller assigns them.
	 */
	public boolean isRingable =false;
	public boolean answerType =false;
	public int priority = 0;
	
	public ZalberaDevice() {}
	
    public ZalberaDevice(String deviceJson) {
    	try {
    		JSONObject deviceJsonObj = new JSONObject(deviceJson);
    		// The keys read with getString here and below (addr, desc, verifyStatus, id,
    		// deviceNotifyType) are required: a missing one throws and jumps to the catch, leaving
    		// every later field at its default.
    		rawAddress = deviceJsonObj.getString(JSON_KEY_ADDRESS);
    		PhoneNumberFormatter phoneFormatter = new PhoneNumberFormatter(rawAddress);
			try {
				address = phoneFormatter.getFormatted();
			} catch (PhoneNumberFormatException e) {
				//Not a phone number: strip the protocol prefix
				address = rawAddress.replaceFirst("^.*:","");
			}
    		// Flags go through getJsonBooleanFromString, so a missing flag key becomes false
    		// instead of aborting the parse.
    		alertTranscriptions = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_ALERT_TRANSCRIPTIONS);
    		alertVoicemail = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_ALERT_VOICEMAIL);
    		alertMissedCall = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_ALERT_MISSED_CALL);
    		alertAttachVoiceMail = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_ALERT_ATTACHMP3);
    		sendAlerts = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_SEND_ALERTS);
    		description = handleWebClientPrefix(deviceJsonObj.getString(JSON_KEY_DESCRIPTION));
    		// Only the exact, case-sensitive status "PASSED" counts as verified.
    		verified = deviceJsonObj.getString(JSON_KEY_VERIFIED_STATUS).equals("PASSED");
    		id = deviceJsonObj.getString(JSON_KEY_DEVICE_ID);
    		deviceNotify = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_DEVICE_NOTIFY);
    		deviceNotifyType = deviceJsonObj.getString(JSON_KEY_DEVICE_NOTIFY_TYPE);
    		purposeNumber = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_PURPOSE_NUMBER);
    		// Must run after description is set above, because both checks compare against it.
    		this.isEditable = this.isOVAWebDevice() ? false : this.isOVAMobileDevice() ? false : true;
    		answerType = getJsonBooleanFromString(deviceJsonObj, JSON_KEY_ANSWER_TYPE);
    		
    	} catch (JSONException e) {
    		// The object is still built after a parse error, with fields filled only up to the key
    		// that failed.
    		Log.e("BTVoiceApps", "Could not parse single device json object.", e);
    	}
    }
    
    /**
     * Strips a web-client label prefix: "mobile:Work" returns "Work". It returns the part between
     * the first and second colon, so "home:a:b" gives "a", and "office:" gives an empty string
     * because split with limit -1 keeps trailing empties.
     */
    private String handleWebClientPrefix(String rawDesc) {
    	if(rawDesc.startsWith("mobile:") || rawDesc.startsWith("home:") || rawDesc.startsWith("office:") || rawDesc.startsWith("email:")) {
    		return rawDesc.split(":", -1)[1];
    	} else {
    		return rawDesc;
    	}
    }

	/**
	 * Returns an empty list for "[]" and null if the array text is malformed. Each element is
	 * turned back into text and parsed again by the single-device constructor.
	 */
	public static List<ZalberaDevice> fromJsonArray(String deviceArrayJson) {
		List<ZalberaDevice> devices = null;
		try {
			devices = new ArrayList<ZalberaDevice>();
			JSONArray devicesJsonArray = new JSONArray(deviceArrayJson);
    		for(int i=0; i< devicesJsonArray.length(); i++) {    			
    			JSONObject jsonObject = (JSONObject) devicesJsonArray.get(i);    			
    			ZalberaDevice newDevice = new ZalberaDevice(jsonObject.toString());
    			if(newDevice != null) {
    				devices.add(newDevice);
    			}
    		}
		} catch (JSONException e) {
    		Log.e("BTVoiceApps", "Could not parse devices json array.", e);
    		devices = null;
    	}
		return devices;
	}
	
	 public boolean isEmailEnabled() {
		 // These prefix checks are case-sensitive and return false when rawAddress is null, as on
		 // a device made with the no-argument constructor.
		 return rawAddress == null ? false : rawAddress.startsWith(MAIL_PROTO);
	 }
	 
	 public boolean isSipDevice() {
		 return rawAddress == null ? false : rawAddress.startsWith(SIP_PROTO);
	 }
	 
	 public boolean isTelDevice() {
		 return rawAddress == null ? false : rawAddress.startsWith(TEL_PROTO);
	 }
	 
	 public boolean isOVAWebDevice() {
		 // The match ignores case and is false when description is null.
		 return OVA_WEB_APP.equalsIgnoreCase(description);
	 }
	 
	 public boolean isOVAMobileDevice() {
		 return OVA_MOBILE_APP.equalsIgnoreCase(description);
	 }
	 
	public boolean isOVASipDevice() {
		return OVA_SIP_APP.equalsIgnoreCase(description);
	}
	 
	 public boolean isOVAPolycomDevice() {
		 return OVA_POLYCOM_APP.equalsIgnoreCase(description);
	 }
	public boolean isOVACliDevice() {
		return OVA_CLI_DEVICE.equalsIgnoreCase(description);
	}
	 
	 public boolean isSMSNotfication() {
       // True for "SMS" in any letter case; a null notify type gives false.
       return deviceNotifyType==null?false:deviceNotifyType.equalsIgnoreCase(SMS_NOTIFICATION);
	 }
	 
	 /**
	  * Returns the stored server value, e.g. "OVA WEB APP", where getDescription would give "My
	  * Web App".
	  */
	 public String getRawDescription() {
		 return description;
	 }
	 
	 public String getDescription() {
		 // Checked in order web, mobile, CLI; any other description is returned unchanged.
		 return isOVAWebDevice() ? OVA_WEB_APP_DISPLAY : isOVAMobileDevice() ? OVA_MOBILE_APP_DISPLAY : isOVACliDevice() ? OVA_CLI_DISPLAY : description;
	 }
	 
	 /**
	  * Inverse of getDescription: display labels map back to the server constants, and a
	  * two-character "o:", "m:" or "h:" prefix is dropped, e.g. "m:Work" becomes "Work".
	  * deviceDesc must not be null.
	  */
	 public void setDescription(String deviceDesc) {
		 if(deviceDesc.equals(OVA_MOBILE_APP_DISPLAY)) {
			 description = OVA_MOBILE_APP;
		 } else if (deviceDesc.equals(OVA_WEB_APP_DISPLAY)) {
			 description = OVA_WEB_APP;
		 } else if (deviceDesc.equals(OVA_CLI_DISPLAY)) {
			 description = OVA_CLI_DEVICE;
		 } else if(deviceDesc.startsWith("o:") || deviceDesc.startsWith("m:") || deviceDesc.startsWith("h:")){
			 description = deviceDesc.substring(2);
		 } else {
			 description = deviceDesc;
		 }
	 }
    
    private static boolean getJsonBooleanFromString(JSONObject jsonObject, String toRead) {
    	boolean result = false;
		try {
			// Only the exact string "1" is true, so "true" or "0" gives false; a missing key
			// throws, and that becomes false as well.
			result = jsonObject.getString(toRead).equals("1");
		} catch (JSONException e) {
			//swallow and assume false default values above.
		}
		return result;
    }
    
    public String toJson() {
    	JSONObject devicePropertiesJson = new JSONObject();
    	try {
    		// Flags are written as "1"/"0" strings, the same form the constructor reads.
    		devicePropertiesJson.put(JSON_KEY_ALERT_MISSED_CALL, alertMissedCall ? "1" : "0");
    		devicePropertiesJson.put(JSON_KEY_ALERT_VOICEMAIL, alertVoicemail ? "1" : "0");
    		devicePropertiesJson.put(JSON_KEY_ALERT_TRANSCRIPTIONS, alertTranscriptions ? "1" : "0");
    		devicePropertiesJson.put(JSON_KEY_ALERT_ATTACHMP3, alertAttachVoiceMail ? "1" : "0");
    		// Both attachment keys take their value from alertAttachVoiceMail.
    		devicePropertiesJson.put(JSON_KEY_ALERT_ATTACHTRANSCRIPTION, alertAttachVoiceMail ? "1" : "0");
    		devicePropertiesJson.put(JSON_KEY_SEND_ALERTS, sendAlerts ? "1" : "0");
    		// The addr key is filled from id here, as in the selective toJson.
    		devicePropertiesJson.put(JSON_KEY_ADDRESS, id);
    		devicePropertiesJson.put(JSON_KEY_DEVICE_ID, id);
    		devicePropertiesJson.put(JSON_KEY_DEVICE_OUT, deviceOut ? "1" : "0");
    		devicePropertiesJson.put(JSON_KEY_DEVICE_NOTIFY, deviceNotify ? "1" : "0");
    		devicePropertiesJson.put(JSON_KEY_DEVICE_NOTIFY_TYPE, deviceNotifyType);
    		devicePropertiesJson.put(JSON_KEY_ANSWER_TYPE, answerType ? "1" : "0");
    		// A null description leaves the desc key out.
    		if(this.description != null) {
    			devicePropertiesJson.put(JSON_KEY_DESCRIPTION, description);
    		}
    	} catch (JSONException e) {
			// On error, the JSON built so far is still returned.
			e.printStackTrace();
		}
    	return devicePropertiesJson.toString();

    }
    
    /**
     * Writes only the keys whose JSON_KEY_* names appear in fieldsToUse, each encoded as in
     * toJson(); an empty list gives "{}". fieldsToUse must not be null.
     */
    public String toJson(List<String> fieldsToUse) {
    	JSONObject devicePropertiesJson = new JSONObject();
    	try {
    		if(fieldsToUse.contains(JSON_KEY_ALERT_MISSED_CALL)) {
    			devicePropertiesJson.put(JSON_KEY_ALERT_MISSED_CALL, alertMissedCall ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_ALERT_VOICEMAIL)) {
    			devicePropertiesJson.put(JSON_KEY_ALERT_VOICEMAIL, alertVoicemail ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_ALERT_TRANSCRIPTIONS)) {
    			devicePropertiesJson.put(JSON_KEY_ALERT_TRANSCRIPTIONS, alertTranscriptions ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_ALERT_ATTACHMP3)) {
    			devicePropertiesJson.put(JSON_KEY_ALERT_ATTACHMP3, alertAttachVoiceMail ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_SEND_ALERTS)) {
    			devicePropertiesJson.put(JSON_KEY_SEND_ALERTS, sendAlerts ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_ADDRESS)) {
    			devicePropertiesJson.put(JSON_KEY_ADDRESS, id);
    		}
    		if(fieldsToUse.contains(JSON_KEY_DEVICE_ID)) {
    			devicePropertiesJson.put(JSON_KEY_DEVICE_ID, id);
    		}
    		if(fieldsToUse.contains(JSON_KEY_DEVICE_OUT)) {
    			devicePropertiesJson.put(JSON_KEY_DEVICE_OUT, deviceOut ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_DEVICE_NOTIFY)) {
    			devicePropertiesJson.put(JSON_KEY_DEVICE_NOTIFY, deviceNotify ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_DEVICE_NOTIFY_TYPE)) {
    			devicePropertiesJson.put(JSON_KEY_DEVICE_NOTIFY_TYPE, deviceNotifyType);
    		}
    		if(fieldsToUse.contains(JSON_KEY_ANSWER_TYPE)) {
    			devicePropertiesJson.put(JSON_KEY_ANSWER_TYPE, answerType ? "1" : "0");
    		}
    		if(fieldsToUse.contains(JSON_KEY_ANSWER_TYPE)) {
    			devicePropertiesJson.put(JSON_KEY_ANSWER_TYPE, answerType ? "1" : "0");
    		}
    		if((this.description != null) && fieldsToUse.contains(JSON_KEY_DESCRIPTION)) {
    			devicePropertiesJson.put(JSON_KEY_DESCRIPTION, description);
    		}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	return devicePropertiesJson.toString();

    }
    
	@Override
    public String toString() {
	    // Lists the fields parsed or written as JSON, so a device can be compared with its source
	    // in the log.
	    return "ZalberaDevice [id=" + id 
	    		+ ", address=" + address 
	    		+ ", rawAddress=" + rawAddress 
	    		+ ", alertTranscriptions=" + alertTranscriptions 
	    		+ ", alertVoicemail=" + alertVoicemail 
	    		+ ", alertMissedCall=" + alertMissedCall 
	    		+ ", alertAttachVoiceMail=" + alertAttachVoiceMail 
	    		+ ", sendAlerts=" + sendAlerts 
	    		+ ", description=" + description 
	    		+ ", deviceOut=" + deviceOut 
	    		+ ", verified=" + verified 
	    		+ ", deviceNotify=" + deviceNotify 
	    		+ ", deviceNotifyType=" + deviceNotifyType 
	    		+ ", purposeNumber=" + purposeNumber
	    		+ ", isEditable=" + isEditable
	    		+ ", isRingable=" + isRingable
	    		+ ", answerType=" + answerType
	    		+ "]";
    }	
}
