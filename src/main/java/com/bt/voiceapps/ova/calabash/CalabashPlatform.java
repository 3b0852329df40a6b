/*
 * Simulates a voice backend for the app by answering VoicePlatform calls from a locally held User,
 * a lazily created DBAdapter and a private preferences file of test flags. login must run first:
 * it caches the credentials, opens the preferences and, only for the one accepted credential pair,
 * builds the user, conference controls, optional device info and any pre-set devices. Setting
 * getters and setters then read and write that in-memory user, while devices, bridges, alerts,
 * call logs and messages go through the database. Most calls begin with delayIfNotOnUiThread, so
 * background callers see a fixed pause each time. resetSettings clears user-added data and puts
 * preferences back to their defaults.
 */
package com.bt.voiceapps.ova.calabash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bt.voiceapps.core.common.DBAdapter;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.BridgeControls;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.DeviceInfo;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.common.model.PlatformConfig;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.common.model.VerifyResult;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;

import java.io.File;

public class CalabashPlatform implements VoicePlatform
{
	private final static String DEFAULT_VOICEMAIL_PIN = "1234";
	
	public static final String platformName = "Calabash";
	/**
	 * Pause added to every background-thread call, so a background operation that makes several
	 * platform calls waits several times; a login that pre-sets five devices pauses once for login
	 * and once for each addDevice.
	 */
	private final static int FAKE_DELAY_IN_MSEC = 700;
	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	private int devicePriorityToShowHeader = 0;
	private Context mContext;
	private DBAdapter mDB;
	
	private User mUser;
	private PlatformConfig savedConfig;
	private String savedPassword;
	private String savedUsername;
	private ConferenceControls bridgeControls;
	private DeviceInfo mDeviceInfo;
	/**
	 * Stays null until login opens it, so addDevice and createOVaUser depend on login having run.
	 */
	private SharedPreferences calabashPrefs;

	public CalabashPlatform(Context context) {
		mContext = context;
	}

	@Override
	public int getDevicePriorityToShowHeader()
	{
		return devicePriorityToShowHeader;
	}

	@Override
	public void setDevicePriorityToShowHeader(int devicePriorityToShowHeader)
	{
		this.devicePriorityToShowHeader = devicePriorityToShowHeader;
	}

	@Override
	public boolean login(PlatformConfig platformConfig, String username, String password) {
		boolean result = false;
		// intercept background threads, and pause while invoked
        delayIfNotOnUiThread();

		// cache the login credentials and platform config so that we can 'get them back' later
		setCredentials(platformConfig, username, password);
		
		//Pre-set account data
		calabashPrefs = mContext.getSharedPreferences("sh.calaba.prefs", Context.MODE_PRIVATE);
		
		// Only one exact, case-sensitive pair succeeds; any other returns false and leaves mUser
		// unchanged, which is null if nobody has logged in yet; a null username throws
		// NullPointerException here.
		if(username.equals("ova_calabash") && password.equals("pass1234")){
			createOVaUser(username);
			result = true;
		}
		
		return result;
		
	}

	public void setCredentials(PlatformConfig platformConfig, String username,
			String password) {
		this.savedUsername = username;
		this.savedPassword = password;
		this.savedConfig = platformConfig;
	}

	@Override
	public boolean logout() {

		delayIfNotOnUiThread();
				
		// Wipes the whole database, so everything added during the session is lost; mUser,
		// bridgeControls and mDeviceInfo are not cleared, so getUser still returns the previous
		// user.
		getDB().resetDatabase();
		
		return true;
	}

	/**
	 * Accessor to get the database from the platform
	 * @return The shared database
	 */
	private synchronized DBAdapter getDB() {
		if (mDB == null){
			mDB= new DBAdapter(this.mContext); 
		}
		return mDB;
	}

	@Override
	public User getUser() {
		delayIfNotOnUiThread();

		//We use the data stored at login time
		return mUser;
		
	}

	@Override
	public InsertResult pushUserDetailsChanges() {
		delayIfNotOnUiThread();

		// Nothing is sent anywhere, because edits are already made directly on mUser.
		return InsertResult.SUCCESS;

	}

	@Override
	public DeviceInfo getDeviceInfo() {
		delayIfNotOnUiThread();
		return mDeviceInfo;
	}

	@Override
	public boolean modifyDeviceInfo(DeviceInfo newDeviceInfo) {
		delayIfNotOnUiThread();
		// Keeps the caller's object itself, so later changes the caller makes to it show through
		// getDeviceInfo.
		mDeviceInfo = newDeviceInfo;
		return true;
	}

	@Override
	public void initialiseFeatureManager() {
		delayIfNotOnUiThread();
		
		// if the user field has been populated already
	    if ((mUser != null)){
	    
		    FeatureManager fm = OVAFeatureManager.getFeatureManager(mContext);
		    // Set the ova version to 3 or 2 based on the user's features
		    if(mUser.hasFeature(User.Feature.OVA3)){
		    	OVAFeatureManager.initialiseToOVA3(mContext);
		    }else{
		    	OVAFeatureManager.initialiseToOVA2(mContext);
		    }
		    
		    // Conference is switched off whichever version was chosen above.
		    fm.setFeature("conference_feature", false);
		    
	    }
	}

	@Override
	public boolean getBooleanSetting(VoicePlatformSetting setting) {
		delayIfNotOnUiThread();
		// Any setting not matched below returns false; every matched case needs mUser, so calling
		// this before login throws NullPointerException.
		boolean result = false;

		//Now we use the data from the user based on the setting
		switch(setting)
		{
		case FIND_ME_FOLLOW_ME:
			result = mUser.hasFeature(User.Feature.FIND_ME_FOLLOW_ME);
			break;
		case FIRST_TIME_SETUP_COMPLETE:
			result = mUser.hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
			break;
		case TRANSCRIPTION_ENABLED:
			result = mUser.hasFeature(User.Feature.TRANSCRIPTIONS_ENABLED);
			break;
		}
		
		return result;

	}

	@Override
	public InsertResult setBooleanSetting(VoicePlatformSetting setting, Boolean newValue) {
		delayIfNotOnUiThread();
		// Settings not handled below report ERROR and change nothing.
		InsertResult result = InsertResult.ERROR;
		
		//Now we update the user data based on the setting
		switch(setting)
		{
			case FIND_ME_FOLLOW_ME:
				mUser.setFeature(User.Feature.FIND_ME_FOLLOW_ME, newValue);
				result = InsertResult.SUCCESS;
				break;
			case FIRST_TIME_SETUP_COMPLETE:
				mUser.setFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE, newValue);
				result = InsertResult.SUCCESS;
				break;
			case TRANSCRIPTION_ENABLED:
				mUser.setFeature(User.Feature.TRANSCRIPTIONS_ENABLED, newValue);
				result = InsertResult.SUCCESS;
				break;
		}
		
		return result;
		


	}

	@Override
	public String getStringSetting(VoicePlatformSetting setting) {
		delayIfNotOnUiThread();

		//Now we use the data from the user based on the setting
		String result = null;
		// Only VOICEMAIL_PIN is answered; every other setting returns null.
		switch(setting)
		{
			case VOICEMAIL_PIN:
				result = mUser.getVoicemailPin();
				break;
		}
		
		return result;

	}

	@Override
	public InsertResult setStringSetting(VoicePlatformSetting setting, String newValue) {
		delayIfNotOnUiThread();

		//Now with this data we update the value
		InsertResult result = InsertResult.ERROR;
		switch(setting)
		{
			case VOICEMAIL_PIN:
				mUser.setVoicemailPin(newValue);
				result = InsertResult.SUCCESS;
				break;
		}
		
		return result;

	}

	@Override
	public boolean beginVerification() {
		delayIfNotOnUiThread();
		//Nothing to do here
		return true;
	}

	@Override
	public VerifyResult completeVerification(String passcode) {
		delayIfNotOnUiThread();

		//Return back correct pin, expired pin, too many attempts or wrong pin based on what pin
		//we select
		
		//Correct Pin : 1234 
		//Expired Pin : 2345
		//Too Many Attempts : 3456
		//Wrong Pin : 4567
		
		VerifyResult result = VerifyResult.ERROR;
		// Each known passcode maps to one outcome, for example the second code gives EXPIRED_PIN;
		// any other input, null included, falls through to ERROR.
		if("1234".equals(passcode))
		{
			result = VerifyResult.CORRECT_PIN;
		}
		else if("2345".equals(passcode))
		{	
			result = VerifyResult.EXPIRED_PIN;
		}
		else if("3456".equals(passcode))
		{
			result = VerifyResult.TOO_MANY_ATTEMPTS;
		}
		else if("4567".equals(passcode))
		{
			result = VerifyResult.WRONG_PIN;
		}


		return result;
		

	}

	@Override
	public ObjectCursor<Device> getDevices() {
		delayIfNotOnUiThread();

		//Call the get all devices method
		return getDB().getAllDevices();


	}

	@Override
	public InsertResult addDevice(Device device) {
		delayIfNotOnUiThread();

		InsertResult result = InsertResult.SUCCESS;
		
		//Check if the error flag is set to true in shared preferences
		boolean isErrorEnabled = calabashPrefs.getBoolean("throw_error", false);
		if(isErrorEnabled){
			result = InsertResult.DUPLICATE_DETECTED;
		}else{
		
	        // give the device a deletable tag
	        device.addFeature(Device.Feature.DELETABLE);
	
	        //Check for limits
	    	if( getDB().getAllDevices().getCountAndClose() >= 10)
	    	{ 
	    		//If the user has already added 10 devices then fail here
	    		result = InsertResult.LIMIT_EXCEEDED; // device limit
	    	}
	    	else if(!getDB().addDevice(device))
	    	{
	    		//If adding the device fails due to duplicate address
	    		result = InsertResult.DUPLICATE_DETECTED; // duplicate value
	    	}
		}
	
	    return result;

	}

	@Override
	public boolean modifyDevice(String originalAddress, Device device, Device.DeviceUpdateFlag flag) {
		delayIfNotOnUiThread();

		// originalAddress and flag are ignored; the database result alone decides the return
		// value.
		return getDB().modifyDevice(device);

	}

	@Override
	public boolean removeDevice(String address) {
		delayIfNotOnUiThread();

		return getDB().removeDevice(address);


	}

	@Override
	public ObjectCursor<Bridge> getBridges() {
		delayIfNotOnUiThread();

		return getDB().getBridges();

	}

	@Override
	public boolean modifyBridge(Bridge bridge) {
		delayIfNotOnUiThread();

		return getDB().modifyBridge(bridge);
	}

	@Override
	public boolean removeBridge(Bridge bridge) {
		delayIfNotOnUiThread();

		return getDB().removeBridge(bridge);
	}

	@Override
	public InsertResult addBridge(Bridge bridge) {
		delayIfNotOnUiThread();

		// add the conference info to the database
		return getDB().addBridge(bridge) ?
				InsertResult.SUCCESS : InsertResult.DUPLICATE_DETECTED;

	}

	@Override
	public ConferenceControls getBridgeControls() {
		delayIfNotOnUiThread();

		return bridgeControls;
	}

	@Override
	public boolean modifyBridgeControls(ConferenceControls update) {
		delayIfNotOnUiThread();

		// Stored by reference and always accepted.
		bridgeControls = update;
		return true;
	}

	@Override
	public ObjectCursor<Alert> getAlerts() {
		delayIfNotOnUiThread();

		return getDB().getAllAlerts();
	}

	@Override
	public boolean modifyAlert(Alert alert) {
		delayIfNotOnUiThread();

		return getDB().modifyAlert(alert);

	}

	@Override
	public boolean removeAlert(Alert alert) {
		delayIfNotOnUiThread();

		return getDB().removeAlert(alert);

	}

	@Override
	public InsertResult insertAlert(Alert alert) {
		delayIfNotOnUiThread();

		// All three alert options are forced on before the limit check, so the caller's alert
		// gains them even when it is rejected.
		alert.addFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
		alert.addFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
		alert.addFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
		// Same limit of ten as devices, but a failed insert is reported as ERROR, not as a
		// duplicate.
		if(getDB().getAllAlerts().getCountAndClose() >= 10)
			return InsertResult.LIMIT_EXCEEDED;
		else{
			//Execute insert
			return getDB().addAlert(alert) ?
					InsertResult.SUCCESS : InsertResult.ERROR;
			
		}


	}

	@Override
	public ObjectCursor<CallLog> getAllCallLogs(boolean performInAsync)  {
		delayIfNotOnUiThread();

		// get the temporary search preference
        String tempRecentsSearchValue = Preferences.getStringPreference(mContext, "preference_temp_recents_search_value", null);
		ObjectCursor<CallLog> callLogs = getDB().getCallLogs(tempRecentsSearchValue);

		return callLogs;
	}

	@Override
	public ObjectCursor<CallLog> getMissedCallLogs(boolean performInAsync) {
		delayIfNotOnUiThread();

		// Get the temporary search preference
        String tempRecentsSearchValue = Preferences.getStringPreference(mContext, "preference_temp_recents_search_value", null);
		// Uses the same temporary search filter as getAllCallLogs.
		ObjectCursor<CallLog> missedLogs = getDB().getMissedCallLogs(tempRecentsSearchValue);
		
		return missedLogs;
	}


	@Override
	public ObjectCursor<Message> getMessages(String searchTerm) {
		delayIfNotOnUiThread();

		return getDB().getMessage(searchTerm);
	}

	@Override
	public ObjectCursor<Message> getUnreadMessages() {
		delayIfNotOnUiThread();

		return getDB().getUnreadMessages();

	}

	@Override
	public boolean modifyMessageStatus(Message update) {
		delayIfNotOnUiThread();

		return getDB().modifyMessage(update);
	}

	@Override
	public boolean removeMessage(Message message) {
		delayIfNotOnUiThread();

		// The database result is discarded, so this always reports success.
		getDB().removeMessage(message);
		return true;
	}

	@Override
	public boolean setupCall(String sourceUri, String targetUri) {
		delayIfNotOnUiThread();

		// Only this one target number connects; sourceUri is ignored, and every other target, null
		// included, returns false.
		if ("+44123456789".equals(targetUri)) {
			return true;
		}
		return false;
	}

	/**
	 * In order to simulate a slower response from a backend, calls can be delayed here
	 * Note that each requirement for data still must ask the platform for the data, so that edits are persistent enough
	 * 
	 * @return True if on the UI thread, False if a background thread request was delayed
	 */
	public boolean delayIfNotOnUiThread() {
		boolean was_on_mainthread = true;

		// A background thread without a Looper gets null from myLooper, which never equals the
		// main looper, so it is delayed too.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// we are on the UI thread

		} else {
			// we are NOT on the UI thread
			was_on_mainthread = false;
			try {
            	// An interrupt ends the sleep early and is swallowed; the thread's interrupted
            	// status is cleared by the exception and not restored.
            	Thread.sleep(FAKE_DELAY_IN_MSEC);
            } catch (InterruptedException ignore) {}


		}

		return was_on_mainthread;
	}

	@Override
	public void closeDatabase() {
		// Goes through getDB, so if the database was never opened this creates one only to close
		// it.
		getDB().close();
		
	}
	
	/**
	 * Called only from login, after the credentials are cached and the preferences are opened.
	 */
	private void createOVaUser(String username){
		
        mUser = new User();
        mUser.setFirstname(username);
        mUser.setLastname("Calabash");
        mUser.setLocale("en_uk");
        mUser.setEmail(username +".calabash@voice.example");
        mUser.setPresentationNumber("+441234567890");
        //User has completed setup
	    if(calabashPrefs.getBoolean("setup_is_complete", false))
	    {
	    	mUser.addFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
	    }
	    
        mUser.setSipUsername(username);
        mUser.setSipPassword(savedPassword);
        
        // A fresh default set replaces any controls left over from an earlier login.
        bridgeControls = new ConferenceControls();
        bridgeControls.makeDefaultBridgeControls(mContext);
        // An OVA3 account gets a DeviceInfo with empty fields, stored through modifyDeviceInfo; it
        // gets no voicemail PIN and none of the features below, and for other accounts mDeviceInfo
        // keeps whatever value it had before.
        if(calabashPrefs.getBoolean("is_ova3_account", false)) {
            mUser.addFeature(User.Feature.OVA3);
            
            DeviceInfo info = new DeviceInfo();
            
            if(!calabashPrefs.getBoolean("is_new_ova3_setup", false)) {
            	info.setAppVersion("");
    			info.setDeviceId("");
    			info.setMacAddress("");
    			info.setOs("");
    			info.setSim("");
            }else{
            	info.setAppVersion("");
    			info.setDeviceId("");
    			info.setMacAddress("");
    			info.setOs("");
    			info.setSim("");
            }

        	modifyDeviceInfo(info);

        }else{
        	  // Non-OVA3 accounts get find-me, transcription and OVA2; the default PIN chosen
        	  // below equals DEFAULT_VOICEMAIL_PIN, and the "has_custom_pin" flag switches to a
        	  // different one.
        	  mUser.addFeature(User.Feature.FIND_ME_FOLLOW_ME);
              mUser.addFeature(User.Feature.TRANSCRIPTIONS_ENABLED);
              mUser.addFeature(User.Feature.OVA2);
              if(calabashPrefs.getBoolean("has_custom_pin", false))
          	  {
          		mUser.setVoicemailPin("2345"); //Custom ova2 pin
          	  }else{
          		mUser.setVoicemailPin("1234"); //Default ova2 pin
          	  }
        }

        //Add pre-set devices
        int numDevices = calabashPrefs.getInt("add_devices", 0);
        
        for(int i=0; i<numDevices; i++){
        	Device device = new Device();
        	device.setAddress("+44123456789"+i);
        	device.setDescription("device_"+i);
        	device.setFindable(true);
        	addDevice(device);
        }
	}

	@Override
	public String getDefaultVoicemailPIN() {
		return DEFAULT_VOICEMAIL_PIN;
	}

	@Override
	public String getDefaultVoicemailUpdateText() {
		// Both texts come from string resources, not from the current user.
		return mContext.getString(R.string.update_voicemail_pin_message_arc);
	}

	@Override
	public String getFirstTimeSetupDefaultVoicemailUpdateText() {
		return mContext.getString(R.string.setup_updatePin_message_arc);
	}

	@Override
	public void putMedia(String key, byte[] data) {
		
	}

	@Override
	public File getMedia(String key) {
		// Media is never stored, so every lookup returns null.
		return null;
	}

	@Override
	public void removeMedia(String key) {
		
	}

	@Override
	public void removeAllMedia() {
		
	}

	@Override
	public boolean insertLocalCallLog(CallLog callLog) {
		// Local call logs are not recorded; the call always reports failure.
		return false;
	}

	@Override
	public void updateCallLogContactName(long number, String contactName) {
		
	}

	@Override
	public boolean specificTableReset() {
		// Nothing is reset and false is returned.
		return false;
	}

	@Override
	public boolean resetSettings() {
		delayIfNotOnUiThread();
       
		//Reset SIP over 3G
		Preferences.setBooleanPreference(mContext, "pref_sip_3G", false);
		
		//Reset devices
        ObjectCursor<Device> devices = getDevices();
        for(int i=0; i<devices.getCount(); i++) {

            devices.moveToPosition(i);
            Device temp = devices.getObject();
            if(temp.hasFeature(Device.Feature.DELETABLE) ){
                // Only tagged devices are removed, and they are removed straight from the
                // database, skipping removeDevice(String) and its pause.
                getDB().removeDevice(temp);
            }
           
        }
        
        devices.close();
        //Reset bridges - means removing them too
        ObjectCursor<Bridge> bridges = getBridges();
        for(int i=0; i<bridges.getCount(); i++) {

            bridges.moveToPosition(i);
            Bridge temp = bridges.getObject();
            // Every bridge is removed through the platform method, so each removal adds another
            // pause on a background thread.
            removeBridge(temp);

        }
    
        // Conference controls go back to their defaults, just as at login.
        bridgeControls = new ConferenceControls();
        bridgeControls.makeDefaultBridgeControls(mContext);
     	
        bridges.close();
     	//Remove all alerts
     	ObjectCursor<Alert> alerts = getAlerts();
     	for(int i=0; i<alerts.getCount(); i++){
     		alerts.moveToPosition(i);
     		Alert temp = alerts.getObject();
     		// Every alert is removed, whatever its features.
     		removeAlert(temp);
     	}
        
     	alerts.close();
     	//Set back the default call out option
        Preferences.setStringPreference(mContext, "pref_call_using", mContext.getString(R.string.call_directly));
        Preferences.setStringPreference(mContext, "pref_call_using_label", mContext.getString(R.string.call_directly));
 		
 		// Only non-OVA3 users get find-me, the notification and transcription preferences and the
 		// PIN reset; mUser must be set here, or this throws NullPointerException. The PIN comes
 		// from a string resource, not from DEFAULT_VOICEMAIL_PIN.
 		if(!mUser.hasFeature(User.Feature.OVA3))
 		{
         	setBooleanSetting(VoicePlatformSetting.FIND_ME_FOLLOW_ME, true);
         	Preferences.setBooleanPreference(mContext, "pref_notifications", false); 
         	Preferences.setBooleanPreference(mContext, "pref_voicemail_transcription", true); 
         	
         	//Reset to default cloud voicemail pin
            setStringSetting(VoicePlatformSetting.VOICEMAIL_PIN, mContext.getResources().getString(R.string.default_voicemail_pin));
        }
		// Always reports success; the results of the individual removals are not checked.
		return true;
	}
}
