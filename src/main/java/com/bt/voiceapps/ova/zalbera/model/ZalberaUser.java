/*
 * Models a user profile from JSON whose addressLine1 value is itself a JSON string of metadata:
 * product, setup state, support email and, for OVA3, device details. The constructor reads the
 * top-level fields and passes the decoded addressLine1 to parseMetaData. toJson writes the profile
 * back and picks the OVA2 or OVA3 metadata writer by product. Both writers turn the metadata into
 * a single-quoted JSON string before storing it under addressLine1. fromJsonArray reads only the
 * first user in an array.
 */
package com.bt.voiceapps.ova.zalbera.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalberaUser {
    public static final String JSON_KEY_FIRST_NAME = "firstName";
	public static final String JSON_KEY_LAST_NAME = "lastName";
	public static final String JSON_KEY_CONTACT_EMAIL = "contactEmail";
	public static final String JSON_KEY_TRANSCRIPTION_MODE = "transcriptionMode";
	public static final String JSON_KEY_LOGIN = "login";
	public static final String JSON_KEY_LOCALE = "locale";
	public static final String JSON_KEY_PRESENTATION_NUMBER= "presentationNumber";
	public static final String JSON_KEY_CALLER_ID= "callerid";
	
	public static final String JSON_KEY_ADDRESS_LINE1 = "addressLine1";
	public static final String JSON_KEY_ADDRESS_LINE2 = "addressLine2";
	
	public static final String JSON_KEY_ADDRESS_LINE1_PRODUCT = "product";
	public static final String JSON_KEY_ADDRESS_LINE1_MAC = "mac";
	public static final String JSON_KEY_ADDRESS_LINE1_SUPPORT_EMAIL = "supportEmail";
	public static final String JSON_KEY_ADDRESS_LINE1_DEVICEID = "deviceId";
	public static final String JSON_KEY_ADDRESS_LINE1_OS = "os";
	public static final String JSON_KEY_ADDRESS_LINE1_SIM = "sim";
	public static final String JSON_KEY_ADDRESS_LINE1_VERSION = "version";
	public static final String JSON_KEY_ADDRESS_LINE1_FIRST_TIME_SETUP_COMPLETE = "firstTimeSetupComplete";
	
	/**
	 * The product name is stored lowercase in the metadata ("ova2", "ova3") and uppercased to
	 * match these constants when read.
	 */
	public static enum Product {
		OVA2,
		OVA3
	}
	
	public ZalberaUser() {}

	//addressLine1 holds the metadata as a JSON string
	public ZalberaUser(String userJson) {
    	try {
    		JSONObject userJsonObj = new JSONObject(userJson);
    		// firstName, lastName, login, locale and addressLine1 are required; a missing one ends
    		// the parse at the catch, leaving later fields at their defaults and product null if
    		// parseMetaData never ran.
    		this.forename = userJsonObj.getString(JSON_KEY_FIRST_NAME);
    		this.surname = userJsonObj.getString(JSON_KEY_LAST_NAME);
    		if (userJsonObj.has(JSON_KEY_CONTACT_EMAIL)) {
    		this.emailAddress = userJsonObj.getString(JSON_KEY_CONTACT_EMAIL);
    		}
    		if (userJsonObj.has(JSON_KEY_TRANSCRIPTION_MODE)) {
    			this.transcriptionMode = userJsonObj.getString(JSON_KEY_TRANSCRIPTION_MODE);
        	}
    		this.login = userJsonObj.getString(JSON_KEY_LOGIN);
    		this.locale = userJsonObj.getString(JSON_KEY_LOCALE);
    		
    		if (userJsonObj.has(JSON_KEY_PRESENTATION_NUMBER)) {
    			this.presentationNumber = userJsonObj.getString(JSON_KEY_PRESENTATION_NUMBER);
    		}
    		
    		if (userJsonObj.has(JSON_KEY_CALLER_ID)) {
    			this.callerId = userJsonObj.getString(JSON_KEY_CALLER_ID);
    		}
    		
    		if (userJsonObj.has(JSON_KEY_ADDRESS_LINE2)) {
    			this.companyName = userJsonObj.getString(JSON_KEY_ADDRESS_LINE2);
    		}
    		
    		
    		// The value must be a string holding JSON. org.json's tokenizer also accepts
    		// single-quoted strings, so the form written by the decorate methods can be read back.
    		String rawAddressLine1 = (String) userJsonObj.get(JSON_KEY_ADDRESS_LINE1);
    		parseMetaData(new JSONObject(rawAddressLine1));
    		
    	} catch (JSONException e) {
    		Log.e("BTVoiceApps", "Could not parse single user json object.", e);
    	}

    }
	
	public void parseMetaData(JSONObject addressLine1) {	
		Log.d("BTVoiceApps", "parseMetaData " + addressLine1.toString());
		
		// Set before any parsing, so a missing or unknown product still leaves OVA2.
		this.product = ZalberaUser.Product.OVA2;
		
		try {
			this.rawMetaJson = addressLine1.toString();
			try {
				 // Only "true" in any letter case counts, e.g. the "TRUE" the writers produce. If
				 // this key is missing, the exception also skips the support email read below.
				 this.firstTimeSetupComplete = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_FIRST_TIME_SETUP_COMPLETE).equalsIgnoreCase("true");  
				 if (addressLine1.has(JSON_KEY_ADDRESS_LINE1_SUPPORT_EMAIL)) {
					this.supportEmailAddress = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_SUPPORT_EMAIL);
				}
			} catch (Exception ex) {
				//optional fields: keep the defaults
			}
	
			String productJsonString = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_PRODUCT);
			// An unrecognised name makes valueOf throw before the assignment, so the outer catch
			// leaves product as OVA2.
			this.product = Product.valueOf(productJsonString.toUpperCase());
			if (this.product == ZalberaUser.Product.OVA2) {
				Log.d("BTVoiceApps", "this.product == " + Product.OVA2);
			} else {
				// Device details are read only for a product other than OVA2, and each one only
				// when its key is present.
				if (addressLine1.has(JSON_KEY_ADDRESS_LINE1_MAC)) {
					this.mac = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_MAC);
				}
				if (addressLine1.has(JSON_KEY_ADDRESS_LINE1_DEVICEID)) {
					this.deviceId = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_DEVICEID);
				}
				if (addressLine1.has(JSON_KEY_ADDRESS_LINE1_SIM)) {
					this.sim = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_SIM);
				}
				if (addressLine1.has(JSON_KEY_ADDRESS_LINE1_VERSION)) {
					this.appVersion = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_VERSION);
				}
				if (addressLine1.has(JSON_KEY_ADDRESS_LINE1_OS)) {
					this.OS = addressLine1.getString(JSON_KEY_ADDRESS_LINE1_OS);
				}
			}
		} catch (Exception e) {
			Log.d("BTVoiceApps", "Could not read addressLine1, defaulting.", e);
		}
	}
    
	//E.g. "[{"addressLine1": "...", "firstName": "..."} ]"
    public static ZalberaUser fromJsonArray(String usersArrayJson) {
    	ZalberaUser newUser = null;
    	try {
    		JSONArray devicesJsonArray = new JSONArray(usersArrayJson);
			JSONObject jsonObjectUser = (JSONObject) devicesJsonArray.get(0);  			
			newUser = new ZalberaUser(jsonObjectUser.toString());
    	} catch (JSONException e) {
    		Log.e("BTVoiceApps", "Could not parse devices json array.", e);
    		newUser = null;
    	}
		return newUser;
    }
    
    /**
     * Returns null on a JSON error. login and callerId are read from JSON but not written here.
     * presentationNumber must not be null; an empty one is left out.
     */
    public String toJson() {
    	JSONObject userPropertiesJson = new JSONObject();
    	try {
    		userPropertiesJson.put(JSON_KEY_FIRST_NAME, forename);
    		userPropertiesJson.put(JSON_KEY_LAST_NAME, surname);
    		userPropertiesJson.put(JSON_KEY_CONTACT_EMAIL, emailAddress);
    		userPropertiesJson.put(JSON_KEY_TRANSCRIPTION_MODE, transcriptionMode);
    		userPropertiesJson.put(JSON_KEY_LOCALE, locale);
    		userPropertiesJson.put(JSON_KEY_ADDRESS_LINE2, companyName);
    		
    		if(!presentationNumber.equals("")) {
    			userPropertiesJson.put(JSON_KEY_PRESENTATION_NUMBER, presentationNumber);
    		}
    		
    		// A null product takes the OVA2 path.
    		if (this.product != null && this.product == Product.OVA3) {
    			decorateWithOva3MetadataJson(userPropertiesJson); 
    		} else {
    			decorateWithOva2MetadataJson(userPropertiesJson);      		
    		}
    		
    	} catch (JSONException e) {
    		Log.e("BTVoiceApps", "Could not build user JSON.", e);
    		return null;
    	}
    	return userPropertiesJson.toString();
    }
    
    private void decorateWithOva2MetadataJson(JSONObject userPropertiesJson) {
    	Log.d("BTVoiceApps", "decorateWithOva2MetadataJson");
    	JSONObject tmp = new JSONObject();
    	try {
    		tmp.put(JSON_KEY_ADDRESS_LINE1_PRODUCT, Product.OVA2.toString().toLowerCase());
    		
    			if (supportEmailAddress != null) {
    				tmp.put(JSON_KEY_ADDRESS_LINE1_SUPPORT_EMAIL, this.supportEmailAddress);
    			}
    			// Unlike the OVA3 writer, this keeps the current setup flag, e.g. false is written
    			// as "FALSE".
    			tmp.put(JSON_KEY_ADDRESS_LINE1_FIRST_TIME_SETUP_COMPLETE, firstTimeSetupComplete?"TRUE":"FALSE");
    			
    			String addressLine1Json = tmp.toString();
    			
    			// Escapes existing single quotes before turning double quotes into single ones, so
    			// {"product":"ova2"} becomes {'product':'ova2'}. Reversing the order would escape
    			// the new quotes too.
    			String addressLine1Json1 = addressLine1Json.replace("'", "\\'").replace("\"", "'");
    			
	    		userPropertiesJson.put(JSON_KEY_ADDRESS_LINE1, addressLine1Json1);

    	} catch (JSONException e) {
    		Log.e("BTVoiceApps", "Could not decorate with OVA2 metadata.", e);
    		// A JSON error is rethrown unchecked, so it escapes toJson's catch instead of
    		// returning null.
    		throw new RuntimeException(e);
    	}    	
    }
    
    private void decorateWithOva3MetadataJson(JSONObject userPropertiesJson) {
    	Log.d("BTVoiceApps", "decorateWithOva3MetadataJson");
    	JSONObject tmp = new JSONObject();
    	try {
    		// product is non-null here because toJson calls this only for OVA3.
    		tmp.put(JSON_KEY_ADDRESS_LINE1_PRODUCT, this.product.toString().toLowerCase());
    		
    		if (mac != null) {
    			tmp.put(JSON_KEY_ADDRESS_LINE1_MAC, this.mac);
    		}
    		if (supportEmailAddress != null) {
				tmp.put(JSON_KEY_ADDRESS_LINE1_SUPPORT_EMAIL, this.supportEmailAddress);
			}
    		if (deviceId != null) {
    			tmp.put(JSON_KEY_ADDRESS_LINE1_DEVICEID, this.deviceId);
    		}
    		if (sim != null) {
    			tmp.put(JSON_KEY_ADDRESS_LINE1_SIM, this.sim);
    		}
    		if (OS != null) {
    			tmp.put(JSON_KEY_ADDRESS_LINE1_OS, this.OS);
    		}
    		if (appVersion != null) {
    			tmp.put(JSON_KEY_ADDRESS_LINE1_VERSION, this.appVersion);
    		}
			// Always written as "TRUE", whatever firstTimeSetupComplete holds.
			tmp.put(JSON_KEY_ADDRESS_LINE1_FIRST_TIME_SETUP_COMPLETE, "TRUE");
			
			String addressLine1Json = tmp.toString();
			
			String addressLine1Json1 = addressLine1Json.replace("'", "\\'").replace("\"", "'");
			
    		userPropertiesJson.put(JSON_KEY_ADDRESS_LINE1, addressLine1Json1);

    	} catch (JSONException e) {
    		Log.e("BTVoiceApps", "Could not decorate with OVA3 metadata.", e);
    		throw new RuntimeException(e);
    	}    	
    }
    
	/**
	 * Null metadata fields are left out by the decorate methods. voicemailPin is only shown by
	 * toString, and rawMetaJson and callerId are only set while parsing.
	 */
	public String forename= "";
	public String surname= "";
	public String emailAddress= "";
	public String transcriptionMode= "";
	public String login= "";
	public String locale;
	public Product product;
	public String voicemailPin = null;
	public String mac = null;
	public String deviceId = null;
	public String sim = null;
	public String presentationNumber = "";
	public String callerId= "";
	public String companyName = "";
	public String appVersion = null;
	public String OS = null;
	public String rawMetaJson = null;
	public String supportEmailAddress = null;
	public boolean firstTimeSetupComplete = false;
	
	@Override
    public String toString() {
		// Prints the setup flag as "TRUE" or "FALSE", the same spelling the metadata writers use.
		String firstTimeSetupCompleteLabel = firstTimeSetupComplete?"TRUE":"FALSE";
	    return "ZalberaUser [forename=" + forename 
	    		+ ", surname=" + surname 
	    		+ ", emailAddress=" + emailAddress 
	    		+ ", transcriptionMode=" + transcriptionMode 
	    		+ ", login=" + login
	    		+ ", locale=" + locale
	    		+ ", product=" + product
	    		+ ", voicemailPin=" + voicemailPin
	    		+ ", mac=" + mac
	    		+ ", deviceId=" + deviceId
	    		+ ", sim=" + sim
	    		+ ", presentationNumber=" + presentationNumber 
	    		+ ", appVersion=" + appVersion
	    		+ ", OS=" + OS
	    		+ ", firstTimeSetupComplete=" + firstTimeSetupCompleteLabel
	    		+ "]";
    }	
}
