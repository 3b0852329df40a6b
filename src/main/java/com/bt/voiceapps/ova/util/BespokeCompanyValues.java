/*
 * Downloads a company-specific JSON file of defaults and applies it to the conference controls and
 * the default bridge. getDefaultsFromServer builds the URL and fetches and parses the body on a
 * background thread; on the main thread, setCompanyDefaults then hands the parts of the
 * "conferencing" object to the two setters, and each setter pushes its result to the platform in
 * its own AsyncTask. State is kept in static fields: mApp is set by getDefaultsFromServer and mRp
 * by getResponseStatus, so getDefaultsFromServer must run before the others. A failed or
 * unparsable fetch yields an empty JSON object, which applies nothing.
 */
package com.bt.voiceapps.ova.util;

import android.os.AsyncTask;
import android.util.Log;

import com.bt.voiceapps.core.common.DBAdapter;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.HttpUtils;
import com.bt.voiceapps.core.view.Preferences;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class BespokeCompanyValues
{
	private static final String BASE_URL = "https://config.example/config/";
	private static final String DEFAULT_VALUES_JSON = "default.json";
	
	private static final String KEY_DEFAULT_SETTINGS_OBJECT = "defaultSettings";
	private static final String KEY_DEFAULT_MOBILE_DATA_CALLING = "mobileDataCalling";
	private static final String KEY_AUTOMATIC_VOLUME = "autoVolume";
	
	private static final String KEY_CONFERENCING_OBJECT = "conferencing";
	private static final String KEY_CONFERENCE_CONTROLS_OBJECT = "controls";
	private static final String KEY_CONFERENCE_DEFAULT_BRIDGE_OBJECT = "defaultBridge";
	
	private static final String KEY_CONFERENCE_CODES_EDITABLE = "controlsEditable";
	private static final String KEY_DEFAULT_BRIDGE_NAME = "bridgeLabel";
	private static final String KEY_DEFAULT_BRIDGE_EDITABLE = "bridgeEditable";
	private static final String KEY_DEFAULT_BRIDGE_NUMBER = "bridgeNumber";	
	private static final String KEY_DEFAULT_BRIDGE_ALLOW_CHAIR_CODE = "allowChairCode";

	private static final String KEY_MUTE_ME = "muteMe";
	private static final String KEY_ROLL_CALL = "rollCall";
	private static final String KEY_PARTICIPANT_COUNT = "participantCount";
	private static final String KEY_MUTE_PARTICIPANTS = "muteParticipants";
	private static final String KEY_RECORD_CONFERENCE = "recordConference";
	private static final String KEY_LOCK_CONFERENCE = "lockConference";
	private static final String KEY_END_CONFERENCE = "endConference";
	private static final String KEY_STOP_ANNOUNCEMENTS = "stopAnnouncement";
	
	/**
	 * Application used for every preference and platform call here; replaced at the start of each
	 * getDefaultsFromServer call.
	 */
	private static VoiceApplication mApp;
	private static DBAdapter mDbAdapter;
	/**
	 * Set only when the request in getResponseStatus completes; the fetch task reads its body
	 * right after taking the status.
	 */
	private static HttpResponse mRp;
	
	private static ConferenceControls conferenceControls;

		
 	 /**
	 * @param app VoiceApplication Singleton
	 * @param companyName Name of the user's company, used to build the name of the JSON file
	 * 					  with the company defaults. If empty, DEFAULT_VALUES_JSON is used.
	 */
	public static void getDefaultsFromServer(VoiceApplication app, String companyName)
    {
		// When the system property company_defaults_url is set, it replaces BASE_URL; the file
		// name is appended directly, so the base is expected to end with a separator as BASE_URL
		// does.
		String url = System.getProperty("company_defaults_url", BASE_URL);
		mApp = app;
		
		mDbAdapter = mApp.getDBAdapter();

		if(companyName != null && !companyName.equals(""))
		{
			// Example: "Big Firm" becomes "big_firm.json"; only spaces are replaced, and other
			// characters pass through unchanged.
			url = url.concat((companyName.toLowerCase().replace(" ", "_") + ".json" ));
		}else{
			url = url.concat(DEFAULT_VALUES_JSON);
		}
		
		final String webUrl = url;                			
		new AsyncTask<Void, Void, JSONObject>()
        {
			@Override
			protected JSONObject doInBackground(Void... operation) {
        		JSONObject jsonReply = new JSONObject();
	     	    try {
	     	    	Log.i("BTVoiceApps", "Contacting company defaults webservice on: " + webUrl);
	     	    	// getResponseStatus also stores the response in mRp, which the next step
	     	    	// reads, so these calls must stay in this order on the same thread.
	     	    	int responseStatus = getResponseStatus(webUrl);
	    			
				   //Log the response
	    			byte[] responseBody = HttpUtils.getEntity(mRp.getEntity());
	    	    	String responseBodyString = new String(responseBody, "UTF-8");
	    	    	HttpUtils.logHttpResponse("companyDefaultsResponse",responseStatus, responseBodyString);
	    			
	    			// -1 means the request threw, and any status above 399 also leaves the reply
	    			// empty; in both cases the body has already been logged.
	    			if ((responseStatus > 399) || (responseStatus == -1)) { 
	    				Log.i("BTVoiceApps", "Company defaults webservices unavailable");
	    			} else{
	    				Log.i("BTVoiceApps", "company defaults webservice: " + webUrl + " is active. Fetching JSON data");
	    				jsonReply = new JSONObject(responseBodyString);
	    			}

					//set false as by default we don't want to set company defaults
					Preferences.setBooleanPreference(mApp, "use_company_set_values", false);
					
	    			//if the company defaults have run at all we should allow the user to configure them
	    			Preferences.setBooleanPreference(mApp, "conference_values_allow_user_modification", true);
	    			
	     	   } catch (Exception ex) {
	     		  // Any exception above skips the remaining steps, including both preference
	     		  // writes, and the empty JSONObject created at the start is returned.
	     		  Log.e("BTVoiceApps", "Error while trying to get company defaults from: " + webUrl + " thrown error: " + ex.getMessage());
	     	   }
				return jsonReply;
			}
			
			@Override
			protected void onPostExecute(JSONObject result)
			{
				// Runs on the main thread; the setters move their platform writes onto their own
				// background tasks.
				setCompanyDefaults(result);
			};
        }.execute();

    }
	
	/**
	 * Executes a GET and returns its status code, or -1 if execute throws; on success the response
	 * is kept in mRp so the caller can read the body.
	 */
	private static int getResponseStatus(String webServiceUrl)
	{
		int statusCode = -1;
		HttpClient httpClient = HttpUtils.getClient();
    	HttpGet get = new HttpGet(webServiceUrl);
    	try{
    		HttpResponse rp = httpClient.execute(get);
			statusCode = rp.getStatusLine().getStatusCode();
    		mRp = rp;
    	}catch(Exception ex){
    		Log.e("BTVoiceApps", "Exception occurred when contacting company defaults webservice: " + webServiceUrl, ex); 
    	}
    	return statusCode;
	}
	
	
	/**
	 * use this method to set company defaults in the database
	 * @return always false
	 */
	private static boolean setCompanyDefaults(JSONObject json)
	{
		try{

			// Both parts are optional and the controls are applied before the bridge; a
			// JSONException from either setter stops the remaining steps.
			if(json.has(KEY_CONFERENCING_OBJECT))
			{
				JSONObject conferencingJson = json.getJSONObject(KEY_CONFERENCING_OBJECT);
				
				if(conferencingJson.has(KEY_CONFERENCE_CONTROLS_OBJECT))
				{
					JSONObject conferencingControlsJson = conferencingJson.getJSONObject(KEY_CONFERENCE_CONTROLS_OBJECT);
					setDefaultConferenceBridgeControls(conferencingControlsJson);
				}
				
				if(conferencingJson.has(KEY_CONFERENCE_DEFAULT_BRIDGE_OBJECT))
				{
					JSONObject defaultConferenceBridgeJson = conferencingJson.getJSONObject(KEY_CONFERENCE_DEFAULT_BRIDGE_OBJECT);
					setDefaultBridgeDevice(defaultConferenceBridgeJson);
				}
			}	
			
			setCompanyDefaultSettings(json);
		}catch(JSONException e){
			Log.e("BTVoiceApps", "Error while applying company defaults", e);
		}
		return false;
	}

	private static void setCompanyDefaultSettings(JSONObject json) throws JSONException
	{
	}
	
	
	/**
	 * Adds the company's default bridge, or updates an existing bridge with the same name.
	 * @param json the default bridge object
	 */
	private static void setDefaultBridgeDevice(JSONObject json) throws JSONException
	{
		
		new AsyncTask<String, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(String... params) {
				mApp.getPlatform().getBridges();
				return true;
			}
			
		}.execute();
		
		// Only the fields present in the JSON are set; the chair code is reset here and is carried
		// over below only from an existing bridge with the same name.
		Bridge device = new Bridge();
		
		if(json.has(KEY_DEFAULT_BRIDGE_NAME))
		{
			device.setBridgeName(json.getString(KEY_DEFAULT_BRIDGE_NAME));
		}		
		if(json.has(KEY_DEFAULT_BRIDGE_NUMBER))
		{
			device.setBridgeNumber(json.getString(KEY_DEFAULT_BRIDGE_NUMBER));
		}
		if(json.has(KEY_DEFAULT_BRIDGE_EDITABLE))
		{
			device.setEditable(json.getBoolean(KEY_DEFAULT_BRIDGE_EDITABLE));
		}
		if(json.has(KEY_DEFAULT_BRIDGE_ALLOW_CHAIR_CODE))
		{
			device.setAllowChairCode(json.getBoolean(KEY_DEFAULT_BRIDGE_ALLOW_CHAIR_CODE));
		}
		
		device.setChaircode("");
		
		new AsyncTask<Bridge, Void, InsertResult>(){
			@Override
			protected InsertResult doInBackground(Bridge... params) {
				Bridge existingBridge = null;
				
				//look for an existing bridge with the same name
				for(Bridge bridge : mApp.getPlatform().getBridges().makeList()){
					if(bridge.getBridgeName().equals(params[0].getBridgeName())){
						existingBridge = bridge;
					}
				}
				
				if(existingBridge!=null){
					// Keeps the stored chair code so that the update does not replace it with the
					// reset value set above.
					params[0].setChaircode(existingBridge.getChaircode());
					mApp.getPlatform().modifyBridge(params[0]);
				}else{
					mApp.getPlatform().addBridge(params[0]);
				}
				// The result is never read, because the task has no onPostExecute.
				return InsertResult.SUCCESS;	
			}
			
		}.execute(device);
	}
	
	/**
	 * Overrides chosen conference control values from the JSON and saves them through the
	 * platform; each key that is present with a non-empty value replaces its field and sets that
	 * field's lock flag.
	 */
	private static void setDefaultConferenceBridgeControls(JSONObject jsonObject) throws JSONException
	{
		JSONObject jsonObj = jsonObject;
		
		int locked = 0;
		if(jsonObj.has(KEY_CONFERENCE_CODES_EDITABLE))
		{
			// controlsEditable true gives locked 0 and false gives 1; when the key is absent, the
			// fields set below stay unlocked (0). One flag covers every field.
			locked = (jsonObj.getBoolean(KEY_CONFERENCE_CODES_EDITABLE)) ? 0 : 1;
		}
		
		ConferenceControls controls = mApp.getPlatform().getBridgeControls();
		//if the preference dont exist then we need to initialise it
		if(Preferences.getBooleanPreference(mApp, "preference_first_company_defaults_run",  true)){
			Preferences.setBooleanPreference(mApp, "preference_first_company_defaults_run",  false);
			controls = new ConferenceControls();
		}else if(controls==null){
			controls = new ConferenceControls();
			controls.makeDefaultBridgeControls(mApp);
		}
		
		// The "" fallback of optString skips both missing keys and empty values; for example, a
		// JSON holding only muteMe changes only muteMe and muteMeLocked.
		if(!jsonObj.optString(KEY_AUTOMATIC_VOLUME, "").equals("")){
			controls.automaticVolume = jsonObj.getString(KEY_AUTOMATIC_VOLUME);
			controls.automaticVolumeLocked = locked;
		}
		if(!jsonObj.optString(KEY_MUTE_ME, "").equals("")){
			controls.muteMe = jsonObj.getString(KEY_MUTE_ME);
			controls.muteMeLocked = locked;
		}	
		if(!jsonObj.optString(KEY_ROLL_CALL, "").equals("")){
			controls.rollCall = jsonObj.getString(KEY_ROLL_CALL);
			controls.rollCallLocked = locked;
		}			
		if(!jsonObj.optString(KEY_PARTICIPANT_COUNT, "").equals("")){
			controls.participantCount = jsonObj.getString(KEY_PARTICIPANT_COUNT);
			controls.participantCountLocked = locked;
		}
		if(!jsonObj.optString(KEY_MUTE_PARTICIPANTS, "").equals("")){
			controls.muteParticipants = jsonObj.getString(KEY_MUTE_PARTICIPANTS);
			controls.muteParticipantsLocked = locked;
		}
		if(!jsonObj.optString(KEY_RECORD_CONFERENCE, "").equals("")){
			controls.recordConference = jsonObj.getString(KEY_RECORD_CONFERENCE);
			controls.recordConferenceLocked = locked;
		}
		if(!jsonObj.optString(KEY_LOCK_CONFERENCE, "").equals("")){
			controls.lockConference = jsonObj.getString(KEY_LOCK_CONFERENCE);
			controls.lockConferenceLocked = locked;
		}
		if(!jsonObj.optString(KEY_END_CONFERENCE, "").equals("")){
			controls.endConference = jsonObj.getString(KEY_END_CONFERENCE);
			controls.endConferenceLocked = locked;
		}
		if(!jsonObj.optString(KEY_STOP_ANNOUNCEMENTS, "").equals("")){
			controls.stopAnnouncement = jsonObj.getString(KEY_STOP_ANNOUNCEMENTS);
			controls.stopAnnouncementLocked = locked;
		}
		
		new AsyncTask<ConferenceControls, Void, InsertResult>(){
			@Override
			protected InsertResult doInBackground(ConferenceControls... params) {
				
				// The company-values flag is written before the platform update is attempted, so
				// it is set even if modifyBridgeControls throws.
				Preferences.setBooleanPreference(mApp, "use_company_set_values", true);
				
				mApp.getPlatform().modifyBridgeControls(params[0]);
				return InsertResult.SUCCESS;
				
			}
		}.execute(controls);
		
	}
}
