package com.bt.voiceapps.ova.util;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.utils.HttpUtils;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.OVAErrorDialogs;
import com.bt.voiceapps.ova.service.OVAApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for contacting the location webservice and handling its JSON response.
 * @note We use AsyncTask to prevent the work being performed on the UI thread.
 *
 */
public class LocateServiceUtil {
	
	/**
	 * These statics are overwritten by each contactLocateService call; each task performs the
	 * operation and shows its dialog on the context it was called with.
	 */
	private static HttpResponse mRp; //last response, read by the background task
	private static Context mContext;
	private static String mCountryCode;
	private static boolean mUseGSMLocation = true;
	private static Operation mOperation;
	public enum Operation{BLOCK_VOIP, CHECK_DEVICE_TIME};
	

	/**
	 * Contacts the location webservice to get update user status and specifies an
	 * operation to perform (block VoIP, check device time, etc)
	 * @param context
	 * @param operation a value from the Operation enum
	 */
	public static void contactLocateService(Context context, Operation operation){
		
		mContext = context;
		mOperation = operation;
		mUseGSMLocation = mContext.getResources().getBoolean(R.bool.use_gsm_location);
		
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() 
		{
		    protected JSONObject doInBackground(Void... operation) {

		    	String countryCode = null;
		    	
			    TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if(mUseGSMLocation){
					//Preference set to use GSM location (default)
					countryCode = tm.getNetworkCountryIso();
				}
				    
			    String locationWebserviceUrl = mContext.getString(R.string.location_webservice_primary_url);
			    // This stays an empty object when the call fails, so every has() check in
			    // onPostExecute is false.
			    JSONObject jsonReply = new JSONObject();
			    
				try {
				    Log.i("BTVoiceApps", "Contacting primary Location webservice on: " + locationWebserviceUrl);
				    int responseStatus = getResponseStatus(locationWebserviceUrl);
					byte[] responseBody = HttpUtils.getEntity( mRp.getEntity() );
					String responseBodyString = new String(responseBody, "UTF-8");
					HttpUtils.logHttpResponse("locationWebservice", responseStatus, responseBodyString);
			    	
			    	// Any status below 400 counts as a reply whose body is parsed as JSON. -1
			    	// means the request threw.
			    	if( responseStatus <= 399 && responseStatus != -1 ) {

						Log.i("BTVoiceApps", "Location webservice: "+ locationWebserviceUrl + " is active. Fetching JSON data");

						jsonReply = new JSONObject(responseBodyString);

						// A GSM ISO code shorter than two characters is treated as absent. The
						// webservice "country" value is used and lowercased instead.
						if(countryCode == null|| countryCode.length() < 2) {
							
							//No usable GSM country code, use the one from the webservice
							countryCode = jsonReply.getString("country").toLowerCase();
							Log.d("BTVoiceApps", "LocateServiceUtil::OVAlocale="+countryCode);
				    	}else{
				    		Log.d("BTVoiceApps", "LocateServiceUtil::GSM locale="+countryCode);
				    	}
			    	} else {
			    		Log.i("BTVoiceApps", "Location webservices unavailable");
			    	}
				} catch (Exception e) {
					Log.e("BTVoiceApps", "Exception occurred when contacting location webservice", e);
				}
				
				if(countryCode!=null && countryCode.length() >= 2){
					//Locale files use "uk" rather than "gb"
					if(countryCode.equals("gb")) countryCode = "uk";
					// If neither source gave a code, the value from an earlier call is kept.
					mCountryCode = countryCode;
				}
				Log.d("BTVoiceApps", "LocateServiceUtil::locale="+mCountryCode);
								
				return jsonReply;
		    }

		    /**
		     * Function that gets called when backgrounded task of querying the locate service
		     * is complete. It behaves differently according to which Operation it was called
		     * to execute.
		     */
			protected void onPostExecute(JSONObject jsonReply) {

				//Perform the specified service operation
				switch(operation){
	
				case BLOCK_VOIP: //Toggle blocking of VoIP calls
		    		//Block VoIP - check to see if the value for this operation has been sent by locate service
					boolean oldEncryptionStatus = false;
					boolean blockVoip = false;
					boolean blockVoipEncryption = false;
					if(jsonReply.has("blockVoip")){
					
						try {
							blockVoip = jsonReply.getBoolean("blockVoip");
						} catch (JSONException e) {
							Log.e("BTVoiceApps", "Unable to parse blockVoip", e);
						}
					}
					Log.d("BTVoiceApps", "Block VoIP: " + blockVoip);
	
					// When the reply lacks "blockVoip", this stores false.
					Preferences.setBooleanPreference(mContext, "pref_block_voip", blockVoip);
					if( blockVoip ) {
					    RegistrationStateController.stopRegistration(mContext);
					} else {
						// The encryption flag is only read and stored when VoIP is not blocked.
						// When it is blocked, the stored flag is left as it was.
						if(jsonReply.has("blockVoipEncryption")){
							try {
								blockVoipEncryption = jsonReply.getBoolean("blockVoipEncryption");
							}catch (JSONException e) {
								Log.e("BTVoiceApps", "Unable to parse blockVoipEncryption", e);
							}
						}
						Log.d("BTVoiceApps", "Block VoIP Enc: " + blockVoipEncryption);
			
						oldEncryptionStatus = Preferences.getBooleanPreference(mContext, "pref_block_voip_encryption", false);
					
						Preferences.setBooleanPreference(mContext, "pref_block_voip_encryption", blockVoipEncryption);	
						// The encrypted service is set up again only when the flag actually
						// changes.
						if(oldEncryptionStatus!=blockVoipEncryption){
							OVAApplication.setupEncryptedService( mContext, false);
						}
					}
					
					break;
				case CHECK_DEVICE_TIME:
					//Check device time
					if(jsonReply.has("epoch")){
						try {
							long actualTime = jsonReply.getLong("epoch");
							long deviceTime = System.currentTimeMillis();
							Log.d("BTVoiceApps", "Epoch time:" + actualTime + ", Device time: " + deviceTime);
							// The epoch is compared with currentTimeMillis, so it is treated as
							// milliseconds. 4 h = 14,400,000 ms. This case then falls through into
							// default, which only breaks.
							long diff = Math.abs(actualTime - deviceTime);
							
							/* If more than 4 hours out */
							if (diff > 1000 * 60 * 60 * 4) {
								OVAErrorDialogs.wrongDeviceTimeDialog(context);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}			
				default:
					//Do nothing
					break;
				}
			
			}
		};
		task.execute();
    }
	
	/**
	 * Checks whether an OVA service's locale matches the current location
	 * @param locale the string to check against (e.g. en-uk)
	 * @return true if the current location is the same as locale
	 */
	public static boolean isCurrentLocale(String locale){
		
		//Return false if the webservice has not been contacted in the current session or the param is null
		if(locale == null || mCountryCode == null)
			return false;
		//If the locale of the current location mathces the locale passed in the method param
		//then return true
		return (locale.toLowerCase().endsWith(mCountryCode));
	}
	
	/**
	 * Queries the webservice specified in the webServiceUrl and returns the status code
	 * @param webServiceUrl Actual URL of the webservice
	 * @return actual status code returned from the webservice (e.g. 200)
	 */
	private static int getResponseStatus( String webServiceUrl ) {

		HttpClient httpClient = HttpUtils.getClient();
	    int responseStatus = -1; //-1 is returned when the request fails
		
		HttpGet get = new HttpGet(webServiceUrl);
		try {
		    HttpResponse rp = httpClient.execute(get);
		    responseStatus = rp.getStatusLine().getStatusCode();
		    mRp = rp;
		    
		} catch (Exception ex) {
			
			Log.e("BTVoiceApps", "Exception occurred when contacting location webservice: "+webServiceUrl,
					ex);
		}
		return responseStatus;
	}
}
