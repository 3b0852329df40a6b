/*
 * Holds one conference bridge's name, dial-in number, chair code and two flags, filled either
 * through setters, from explicit arguments, or from a JSON object string. Both flags default to
 * true and keep that value when the JSON lacks them.
 */
package com.bt.voiceapps.ova.zalbera.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for non-zalbera bridged devices
 * 
 *
 */
public class BridgeDevice implements Serializable {
	
	private String _bridgeName;
	private String _chairCode;
	private String _bridgeNumber;
	private boolean _isEditable = true;
	private boolean _allowChairCode = true;
	
	public final static String JSON_KEY_BRIDGE_DETAILS = "bridgeDetails";
	public final static String JSON_KEY_BRIDGE_NAME = "bridgeName";
	public final static String JSON_KEY_BRIDGE_NUMBER = "bridgeNumber";
	public final static String JSON_KEY_IS_EDITABLE = "isEditable";
	public final static String JSON_KEY_ALLOW_CHAIR_CODE = "allowChairCode";
	/**
	 * This key is lower case, unlike the camel-case keys above, so the JSON must spell it
	 * "chaircode".
	 */
	public final static String JSON_KEY_BRIDGE_CHAIR_CODE = "chaircode";
	
	public BridgeDevice() {
		
	}
	
	
	/**
	 * Name, number and chaircode are required. getString throws on the first missing one, and the
	 * exception is only logged. The object is left with the fields read so far, null for the rest,
	 * and both flags still true. Text that is not valid JSON leaves every string field null.
	 */
	public BridgeDevice(String json) {
		try {
			JSONObject details = new JSONObject(json);
			_bridgeName = details.getString(JSON_KEY_BRIDGE_NAME);
			_bridgeNumber = details.getString(JSON_KEY_BRIDGE_NUMBER);
			_chairCode= details.getString(JSON_KEY_BRIDGE_CHAIR_CODE);
			//Dont change isEditable if this tag is not present
			
			if(details.has(JSON_KEY_IS_EDITABLE)){
				_isEditable = details.getBoolean(JSON_KEY_IS_EDITABLE);
			}
			//Dont change allowChairCode if this tag is not present
			if(details.has(JSON_KEY_ALLOW_CHAIR_CODE)){
				_allowChairCode = details.getBoolean(JSON_KEY_ALLOW_CHAIR_CODE);
			}
			
		} catch (JSONException e) {
			Log.e("BTVoiceApps", "Could not parse bridge json object.", e);
		}
	}
	
	public BridgeDevice(String bridgeName, String bridgeNumber, String chairCode, boolean isEditable, boolean allowChairCode) {
		_bridgeName = bridgeName;
		_bridgeNumber = bridgeNumber;
		_chairCode = chairCode;
		_isEditable = isEditable;
		_allowChairCode = allowChairCode;
	}

	public String getBridgeName() {
		return _bridgeName;
	}
	public void setBridgeName(String bridgeName) {
		_bridgeName = bridgeName;
	}
	public String getBridgeNumber() {
		return _bridgeNumber;
	}
	public void setBridgeNumber(String bridgeNumber) {
		_bridgeNumber = bridgeNumber;
	}
	
	public String getChairCode() {
		return _chairCode;
	}
	public void setChairCode(String chairCode) {
		_chairCode = chairCode;
	}
	
	public void setEditable(boolean editable) {
		_isEditable = editable;
	}
	
	public boolean isEditable() {
		return _isEditable;
	}
	
	public boolean isChairCodeAllowed() {
		return _allowChairCode;
	}


	public void setAllowChairCode(boolean _allowChairCode) {
		this._allowChairCode = _allowChairCode;
	}

}
