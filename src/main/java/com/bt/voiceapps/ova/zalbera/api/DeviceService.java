package com.bt.voiceapps.ova.zalbera.api;

import android.content.Context;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.ova.zalbera.ZalberaDBAdapter;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.model.ZalberaDevice;
import com.zalbera.Session;
import com.zalbera.rest.HttpException;
import com.zalbera.rest.ZalberaHttpRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * Responsible for making the necessary REST calls to manage devices for a user.
 * 
 */
public class DeviceService {
	/**
	 * Only devices whose raw address starts with "tel:" count towards this limit. Once 10 are
	 * stored locally, createDevice refuses another one.
	 */
	public static final int OVA_MAX_NUMBER_OF_TEL_DEVICES = 10;
	
	private String ROOT = "/services/ras/serviceApp/devices";
	private Session session;
	private Context mContext;
	
	public DeviceService(Context context, Session sesh) {
		this.session = sesh;
		this.mContext = context;
	}
	
	/**
	 * @return - A list of devices that belong to the user
	 */
	public List<ZalberaDevice> getDevices() {
		// Stays null when the request or the parsing throws, so callers get null rather than an
		// empty list on failure.
		List<ZalberaDevice> devices = null;
		
		try {
			ZalberaHttpRequest request = new ZalberaHttpRequest(session);
			request.get(ROOT + "/" + session.getUserId());
			String resp = request.getResponseText();
			
			devices = ZalberaDevice.fromJsonArray(resp);
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Exception occurred while obtaining devices from Zalbera.", e);
		}
		
		return devices;
	}
	
	/**
	 * Creates a new device with the service
	 * 
	 * @param device
	 * 				- the device to create
	 * @return
	 * 				- A result code indicating the outcome of device creation.
	 */
	public InsertResult createDevice(ZalberaDevice device) {
		// The limit check runs before any network call. A device with a null or non-tel raw
		// address always goes to the server, and LIMIT_EXCEEDED returns without posting.
		InsertResult result;
		
		// If the device being added is a TEL device, ensure that we have not exceeded the maximum allowed 10!!
		if((device.rawAddress != null) && device.rawAddress.startsWith("tel:") && isDeviceLimitExceeded()) {
			result = InsertResult.LIMIT_EXCEEDED;
		} else {
			ZalberaHttpRequest request = new ZalberaHttpRequest(session);
			String jsonBody = device.toJson();
			try {
				request.post(ROOT + "/" + session.getUserId(), jsonBody);
				
				// Only 201 counts as created. Any other status that does not throw, including 200,
				// is reported as ERROR.
				if(request.getResponseStatus() == 201) {
					result = InsertResult.SUCCESS;
				} else {
					result = InsertResult.ERROR;
				}
			} catch(HttpException e) {
				// HttpException is caught before the general Exception so its error code can still
				// be read. Swapping the order would hide the 409 case.
				Log.d("BTVoiceApps", "Got HTTP Exception." + e.getMessage());
				
				// Duplicate Detected.
				if(e.getErrorCode() == 409) {
					result = InsertResult.DUPLICATE_DETECTED;
				} else {
					result = InsertResult.ERROR;
				}
			} catch (Exception e) {
				Log.d("user", "error parsing"+e.getMessage());
				result = InsertResult.ERROR;
			}
		}
		
		return result;
	}

	/**
	 * Counts tel devices in the local database, not on the server, so the check is only as current
	 * as that data. For example, 10 stored tel devices gives true.
	 */
	private boolean isDeviceLimitExceeded() {
		VoiceApplication app = (VoiceApplication) mContext.getApplicationContext();
		ZalberaPlatform platform = (ZalberaPlatform) app.getPlatform();
		ZalberaDBAdapter dbAdapter = ZalberaPlatform.getZalberaDBAdapter();
		
		return dbAdapter.getCountOfZalberaTelDevices() >= OVA_MAX_NUMBER_OF_TEL_DEVICES;
	}


	/**
	 * Hack to update the deviceNotify parameter
	 */
	public boolean updateDeviceNotifyHack(ZalberaDevice device) {
		boolean success = false;
		
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		String jsonBody = device.toJson();
		Log.d("BTVoiceApps", "*** UPDATING DEVICE NOTIFY for device: " + jsonBody);
		
		try {
			// Only deviceNotify is sent; the device's own JSON is built just for the log line
			// above.
			JSONObject json = new JSONObject();
			json.put("deviceNotify", "1");
			request.put(ROOT + "/" + session.getUserId() + "/" + device.id, json.toString());
			
			if(request.getResponseStatus() == 200) {
				success = true;
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not update the device due to unknown exception.", e);
		}
		return success;
	}

	/**
	 * Marks the device as passed by digit entry, sending only those two fields. Returns true only
	 * on 200; any exception gives false.
	 */
	public boolean verifyDevice(ZalberaDevice device) {
		boolean success = false;
		
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		String jsonBody = device.toJson();
		Log.d("BTVoiceApps", "*** UPDATING DEVICE, JSON: " + jsonBody);
		
		try {
			JSONObject json = new JSONObject();
			json.put("verifyStatus", "PASSED");
			json.put("verifyMethod", "DigitEntry");
			request.put(ROOT + "/" + session.getUserId() + "/" + device.id, json.toString());
			
			if(request.getResponseStatus() == 200) {
				success = true;
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not update the device due to unknown exception.", e);
		}
		return success;
	}

	public boolean updateDevice(ZalberaDevice device) {
		String jsonBody = device.toJson();
		
		return sendUpdateRequest(device, jsonBody);
	}

	/**
	 * Updates a device with the service
	 * 
	 * @param device
	 * 			- The device to be updated with the supplied devices values
	 * @param fields
	 * 			- The properties to include in the device that will be updated
	 * @return
	 * 			- Returns true if the update was successful
	 */
	public boolean updateDevice(ZalberaDevice device, List<String> fields) {
		// Only the named fields are serialized, so other device properties are left out of the PUT
		// body.
		String jsonBody = device.toJson(fields);
		
		return sendUpdateRequest(device, jsonBody);
	}
	
	/**
	 * Every update goes to ROOT/userId/deviceId, so device.id must be set. Returns true only on
	 * 200; exceptions are logged and give false.
	 */
	private boolean sendUpdateRequest(ZalberaDevice device, String jsonBody) {
		boolean success = false;
		
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		Log.d("BTVoiceApps", "*** UPDATING DEVICE, JSON: " + jsonBody);
		
		try {
			request.put(ROOT + "/" + session.getUserId() + "/" + device.id, jsonBody);
			
			if(request.getResponseStatus() == 200) {
				success = true;
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not update the device due to unknown exception.", e);
		}
		return success;
	}

	/**
	 * Deletes a device for a user
	 * @return true if the device was successfully deleted
	 */
	public boolean deleteDevice(ZalberaDevice d) {
		boolean success = false;
		ZalberaHttpRequest request = new ZalberaHttpRequest(session);
		
		try {
			request.delete(ROOT + "/" + session.getUserId() + "/" + d.id);
			if(request.getResponseStatus() == 200) {
				success = true;
			} else {
				// Any non-200 status returns false, after logging the response body.
				Log.d("Kim", "Response: " + request.getResponseText());
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not delete the device due to unknown exception.", e);
		}
		
		return success;
	}
}
