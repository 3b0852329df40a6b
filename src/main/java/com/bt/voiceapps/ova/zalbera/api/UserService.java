/*
 * Wraps the user and voicemail-preference REST endpoints. Each method builds a new
 * ZalberaHttpRequest from the caller's session and sends one GET or PUT under USERS_ROOT or
 * VMAIL_ROOT, keyed by a user id taken from that session. Any exception is logged and turned into
 * a null or false result. Only updateVoicemailPin is an instance method; the rest are static, and
 * no state is kept between calls.
 */
package com.bt.voiceapps.ova.zalbera.api;

import android.util.Log;

import com.bt.voiceapps.ova.zalbera.model.ZalberaUser;
import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Responsible for making REST calls to wed service for user activities such as updating and logging in.
 * 
 *
 */
public class UserService {
	private static final String USERS_ROOT = "/services/ras/serviceApp/users";
	private static final String VMAIL_ROOT = "/services/zalbera/vmail/prefs";
	
	public static ZalberaUser getLoggedInUser(Session session) {
		ZalberaUser user = null;
		
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		try {
			// The body is parsed without checking the status code, so an error body that cannot be
			// parsed ends in the catch and the method returns null.
			request.get(USERS_ROOT + "/"+session.getUserId());
			String respText = request.getResponseText();
			user = ZalberaUser.fromJsonArray(respText);
			Log.d("BTVoiceApps", "This is the user JSON: " + respText);
		} catch (Exception e) {
			Log.d("BTVoiceApps", "Error getting user details", e);
		}
		return user;
	}

	public static boolean updateUser(Session session, ZalberaUser user) {
		boolean success = false;
		
		// user.toJson() runs before the try, so a null user throws here instead of returning
		// false.
		Log.d("BTVoiceApps", "Updating user " + user.toJson());
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		try {
			// Reset the presentation number to the empty string.
			user.presentationNumber = "";
			// The caller's object keeps the cleared presentation number even when the PUT fails;
			// only a 200 status counts as success.
			request.put(USERS_ROOT + "/"+session.getUserId(), user.toJson());
			if(request.getResponseStatus() == 200) {
				success = true;
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not update user.", e);
		}
		return success;
	}

	public static String getVoicemailPin(Session session) {
		String pin = null;
		
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		try {
			request.get(VMAIL_ROOT + "/" + session.getUserId());
			// Any status other than 200 leaves pin null; a 200 body without a "pin" key throws
			// JSONException, which also leaves it null.
			if(request.getResponseStatus() == 200) {
				String responseJSON = request.getResponseText();
				JSONObject json = new JSONObject(responseJSON);
				pin = json.getString("pin");
			}
		} catch(Exception e) {
			Log.d("BTVoiceApps", "Could not obtain voicemail pin for user " + e.getMessage());
		}
		
		return pin;
	}
	
	public boolean updateVoicemailPin(Session session, String pin) {
		boolean success = false;
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		try {
			
			// The body is built by hand: JSONObject.quote escapes the pin and wraps it in quotes,
			// so pin 1234 becomes {"pin":"1234"}.
			request.put(VMAIL_ROOT + "/" + session.getLoggedOnUserId(), "{\"pin\":" + JSONObject.quote(pin) + "}");
			if(request.getResponseStatus() == 200) {
				success = true;
			}
		} catch(Exception e) {
			Log.d("BTVoiceApps", "Could not update voicemail pin for user", e);
		}
		
		return success;
	}
	
	public static boolean updateOVA3UserDeviceInfo(Session session,HashMap<String, String> user_info_map) {
		boolean success = false;
		JSONObject json = new JSONObject();
		JSONObject json_user_info = new JSONObject();
		try {
			json_user_info.put("deviceId", user_info_map.get("deviceId"));
			
			
			json_user_info.put("mac", user_info_map.get("mac"));
			json_user_info.put("sim", user_info_map.get("sim"));
			json_user_info.put("firstTimeSetupComplete", user_info_map.get("firstTimeSetupComplete"));
			json_user_info.put("product", "ova3");
			json_user_info.put("os", user_info_map.get("os"));
			json_user_info.put("version", user_info_map.get("version"));
			// The device details go to the server as one string stored in addressLine1 whose text
			// is itself JSON, not as a nested object. Keys absent from the map give null, and
			// JSONObject.put removes a key whose value is null, so those fields are left out.
			json.put("addressLine1", json_user_info.toString());
			
			
			ZalberaHttpRequest request = new ZalberaHttpRequest(session);
			request.put(USERS_ROOT + "/"+session.getLoggedOnUserId(), json.toString());
			if(request.getResponseStatus() == 200) {
			
				success = true;
			}
		} catch (Exception e) {
			Log.d("BTVoiceApps", "Could not update device id and mac address for user", e);
		}
		return success;
	}
}
