/*
 * Adapts a Zalbera REST session and its service helpers to the VoicePlatform interface, with a
 * ZalberaDBAdapter store as the copy most readers get. Most getters refresh from the platform only
 * when not on the main looper thread, then read the database and wrap its rows in ObjectCursor
 * subclasses that the caller must close. The session, context and database adapter are static and
 * shared by every instance, so the constructor must run first: it sets the context and picks the
 * platform config that getZalbera and getZalberaDBAdapter rely on. Logins are reused for 55
 * minutes, so getZalbera(true) is cheap while that window lasts. Voicemail audio is cached as
 * files on external storage under a size limit taken from a preference.
 */
package com.bt.voiceapps.ova.zalbera;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bt.voiceapps.core.common.NetworkConnectivityException;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.DeviceInfo;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.common.model.PlatformConfig;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.common.model.VerifyResult;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.utils.DateUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.arc.model.ProvisionMetadata;
import com.bt.voiceapps.ova.zalbera.api.BridgeService;
import com.bt.voiceapps.ova.zalbera.api.CallLogsService;
import com.bt.voiceapps.ova.zalbera.api.CallRoutingService;
import com.bt.voiceapps.ova.zalbera.api.CallRulesService;
import com.bt.voiceapps.ova.zalbera.api.ClickToCallService;
import com.bt.voiceapps.ova.zalbera.api.DeviceService;
import com.bt.voiceapps.ova.zalbera.api.UserService;
import com.bt.voiceapps.ova.zalbera.model.BridgeDevice;
import com.bt.voiceapps.ova.zalbera.model.ClickToCall;
import com.bt.voiceapps.ova.zalbera.model.ZalberaDevice;
import com.bt.voiceapps.ova.zalbera.model.ZalberaUser;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.zalbera.Session;
import com.zalbera.Settings;
import com.zalbera.media.FileManager;
import com.zalbera.media.Folder;
import com.zalbera.messages.MessageHandler;
import com.zalbera.messages.MessageManager;
import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;
import com.zalbera.rest.BadRequestException;
import com.zalbera.rest.HttpException;
import com.zalbera.rest.NotAuthorizedException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Call;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Versatile class for communication with OVA2 (Zalbera) backend
 */
public class ZalberaPlatform implements VoicePlatform {


    /**
     * Matched against PlatformConfig.name in the constructor to choose the config that getZalbera
     * later uses for its token.
     */
    public static final String platformName = "Zalbera";
    /**
     * 1000 * 6 = 6000, passed as the timeout argument every time the REST endpoint is set here.
     */
    public static final int ZALBERA_INITIALIZATION_CONNECTION_TIMEOUT = 1000 * 6;

    /**
     * Joined after the REST endpoint and before the user id to form the verification URLs;
     * completeVerification appends "/validatepin" to that.
     */
    private static final String PRESENTATION_NUMBER_ROOT = "services/ras/serviceApp/presentationnumberverification/";

    /**
     * Returned by getDefaultVoicemailPIN, which resetSettings sends to the platform for users
     * without the OVA3 product.
     */
    private static final String DEFAULT_VOICEMAIL_PIN = "1234";

    /**
     * 3,300,000 ms is 55 minutes. With lastLoginTime at 1,000,000, login reuses the session until
     * the clock reaches 4,300,000 and logs in again from then on.
     */
    private static final long MAX_CACHED_OAUTH_CREDENTIALS_MILLIS = 3300000; // 55 minutes

    /**
     * Static, so every instance shares one session; login replaces it and getSession hands it out
     * as it is.
     */
    private static Session mSession;
    /**
     * Set by each constructor call, so the most recent instance's context wins;
     * getZalberaDBAdapter returns null until some constructor has run.
     */
    private static Context mContext;
    private static ZalberaDBAdapter zalberaDBAdapter;
    /**
     * Created lazily by getUser and setUserPassword. getBooleanSetting, updateLocalUser,
     * pushUserDetailsChanges and the device refresh read it directly, so one of those two must
     * have run first.
     */
    private User mUser;
    /**
     * Rebuilt from scratch on every getUser call, so it always reflects the most recent user read.
     */
    private DeviceInfo mDeviceInfo;
    /**
     * Filled only by updateLocalUser; until then getStringSetting returns "" for the support
     * address and customer name.
     */
    private ProvisionMetadata provisionMetadata;
    /**
     * Set only when a device fetch returns a non-empty list; getDevicesFromPlatform uses it only
     * in a log line.
     */
    private long lastRefreshDevicesTime = 0;
    /**
     * Starts at 0, so the first login always goes to the network even if a session object exists.
     */
    private long lastLoginTime;
    public ConferenceControls mBridgeControls = null;
    /**
     * Written by setDeviceWithSectionHeader after each getDevices call.
     */
    private int devicePriorityToShowHeader = 0;
    /**
     * Null when the constructor runs because it is per instance; the loop there fills it.
     */
    private PlatformConfig mPlatformConfig;


    /**
     * The connectivity check sits outside the try, so going offline throws to the caller before
     * any state is set. Every other failure is only logged, which can leave mPlatformConfig null.
     */
    public ZalberaPlatform(Context context) {

        if (!NetworkUtil.isNetworkAvailable(context)) {
            throw new NetworkConnectivityException();
        }
        try {
            mContext = context;
            // Default endpoint from resources; login later points REST calls at config.restAddress
            // instead.
            String zalberaServiceEndpoint = context.getString(R.string.zalbera_endpoint_url);

            // If several configs share the name "Zalbera", the last one wins.
            if (mPlatformConfig == null)
            	for (PlatformConfig config : OVAApplication.getPlatformConfigs(context))
            		if (config.name.equals(platformName))
            			mPlatformConfig = config;
            
            Settings.setRestEndpoint(zalberaServiceEndpoint, ZALBERA_INITIALIZATION_CONNECTION_TIMEOUT);
        } catch (Exception e) {
            Log.e("BTVoiceApps", "Could not instantiate Zalbera API.", e);
        }
    }

    /**
     * Reuses the current session when it has a logged-on user id and the last login is under 55
     * minutes old. Otherwise it builds a new Session from the config's token and key, points REST
     * calls at the config's address and logs in. Bad credentials give false without touching
     * lastLoginTime; any other exception also gives false.
     */
    @Override
    public boolean login(PlatformConfig config, String username, String password) {

        boolean success = true;

        try {
            
        	if (mSession == null || mSession.getLoggedOnUserId() == null ||
        			lastLoginTime + MAX_CACHED_OAUTH_CREDENTIALS_MILLIS <= System.currentTimeMillis()) {

                // The new session object replaces mSession before the login attempt, so a failed
                // attempt leaves this unauthenticated session in place for the next call to check.
                mSession = new Session(config.consumerToken, config.key);
                Settings.setRestEndpoint(config.restAddress, ZALBERA_INITIALIZATION_CONNECTION_TIMEOUT);

                try {
                    // login returns the session to keep, which may differ from the object it was
                    // called on.
                    mSession = mSession.login(username, password);
                } catch (NotAuthorizedException e) {
                    return false;
                }

                if (mSession == null || mSession.getLoggedOnUserId() == null) 
                	success = false;
                else {
	                // Only a session with a user id starts the 55 minute reuse window and stores
	                // the password as the SIP password on mUser.
	                lastLoginTime = System.currentTimeMillis();
	                setUserPassword(password);
                }
            }
        	else
        		Log.d("BTVoiceApps", "Using cached login credentials.");

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
   
        return success;
    }

    /**
     * Creates a session only when none exists, using the config picked in the constructor and the
     * default endpoint. With bDoLogin it then runs login with the credentials the application
     * holds, which costs nothing while the cached login is valid. The result can still be null, or
     * a session with no logged-on user, since login's result is not checked here.
     */
    public Session getZalbera(boolean bDoLogin) {	
		Log.d("BTVoiceApps", "ZalberaApplications::getZalbera");
		if (mSession == null) {
			try {
				// Here the offline exception is caught just below and only logged, so mSession
				// stays null.
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					throw new NetworkConnectivityException();
				}
				String zalberaServiceEndpoint = mContext.getString(R.string.zalbera_endpoint_url);

				// Builds a session with an empty key from the Zalbera config chosen in the
				// constructor.
				mSession = new Session(mPlatformConfig.consumerToken, "");
				Settings.setRestEndpoint(zalberaServiceEndpoint, ZALBERA_INITIALIZATION_CONNECTION_TIMEOUT);
				
			} catch (Exception e) {
				Log.e("BTVoiceApps", "Could not instantiate Zalbera API.", e);
			}
		}

		if (bDoLogin) {
			// The application context must be a VoiceApplication, or this cast throws
			// ClassCastException.
			VoiceApplication mApp = (VoiceApplication) mContext.getApplicationContext();
			login(mPlatformConfig, mApp.getUsername(), mApp.getPassword());
			Log.d("BTVoiceApps", "*** Zalbera logged in user id: " + (mSession == null ? "null session" : mSession.getLoggedOnUserId()));
		}
		
		return mSession;
    }
    
	/**
	 * Clears confidential preferences and wipes the local database; mSession and lastLoginTime are
	 * not changed here.
	 */
	@Override
	public boolean logout() {
		Preferences.removeConfidentialPrefs(mContext);
		getZalberaDBAdapter().resetDatabase();
		return true;
	}

    private void setUserPassword(String password) {
        if (mUser == null) {
        	mUser = new User();
        }

        mUser.setSipPassword(password);
    }

	/**
	 * Off the UI thread it fetches the user from the platform (which also stores it locally),
	 * refreshes bridge controls and falls back to the stored user if the fetch gives null. On the
	 * UI thread it reads only the database. The chosen record then fills mDeviceInfo and mUser.
	 */
	@Override
	public User getUser() {

		if (mUser == null) {
			mUser = new User();
		}

		ZalberaUser ribUser;

		// Network calls must not run on the main looper, so the UI thread only sees stored data.
		if (!onUiThread()) {
			ribUser = getUserFromPlatform();
			// Called for its side effect of refreshing and storing the bridge controls.
			getBridgeControls();
			if (ribUser == null)
				ribUser = getZalberaDBAdapter().getUser();
		}
		else
			ribUser = getZalberaDBAdapter().getUser();

        mDeviceInfo = new DeviceInfo();
		// Null fields become empty strings so DeviceInfo readers never see null.
		mDeviceInfo.setSim((ribUser.sim != null) ? ribUser.sim : "");
		mDeviceInfo.setAppVersion((ribUser.appVersion != null) ? ribUser.appVersion : "");
		mDeviceInfo.setMacAddress((ribUser.mac != null) ? ribUser.mac : "");
		mDeviceInfo.setOs((ribUser.OS != null) ? ribUser.OS : "");
		mDeviceInfo.setDeviceId((ribUser.deviceId != null) ? ribUser.deviceId : "");

		// The product and setup features are only added here, never removed.
		if (ribUser.product == ZalberaUser.Product.OVA3) {
			mUser.addFeature(User.Feature.OVA3);
		} else if (ribUser.product == ZalberaUser.Product.OVA2) {
        	mUser.addFeature(User.Feature.OVA2);
		}
		
		if (ribUser.firstTimeSetupComplete) {
			mUser.addFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
		}
		// "AUTOMATED".equals(...) is null-safe: a null or any other mode, such as "DISABLED",
		// turns the feature off.
		mUser.setFeature(User.Feature.TRANSCRIPTIONS_ENABLED, "AUTOMATED".equals(ribUser.transcriptionMode));
		
        mUser.setLocale(ribUser.locale);
        mUser.setUsername(ribUser.emailAddress);
        mUser.setEmailAddress(ribUser.emailAddress);
        mUser.setVoicemailPin(ribUser.voicemailPin);

		// Depends on mUser's accumulated features: a user marked OVA2 shows callerId, any other
		// shows presentationNumber. "tel:" is stripped, so "tel:+15550100" becomes "+15550100".
		if (mUser.hasFeature(User.Feature.OVA2)) {
        	mUser.setPresentationNumber(ribUser.callerId.replace("tel:", ""));
		} else {
        	mUser.setPresentationNumber(ribUser.presentationNumber.replace("tel:", ""));
		}
		
		return mUser;
	}
	
	
	@Override
    public DeviceInfo getDeviceInfo() {
		// Called for its side effect of rebuilding mDeviceInfo.
		getUser();
        return mDeviceInfo;
    }	

    /**
     * Returns false for null input or on the UI thread. Otherwise it fetches the current platform
     * user, overwrites only the fields that are non-null in deviceInfo and sends the whole user
     * back.
     */
    @Override
    public boolean modifyDeviceInfo(DeviceInfo deviceInfo) {

        if (deviceInfo == null ||
            onUiThread()) {
            return false;
        }

        ZalberaUser ribUser = getUserFromPlatform();

        if (deviceInfo.getMacAddress() != null) {
            ribUser.mac = deviceInfo.getMacAddress();
        }

        if (deviceInfo.getSim() != null) {
            ribUser.sim = deviceInfo.getSim();
        }

        if (deviceInfo.getDeviceId() != null) {
            ribUser.deviceId = deviceInfo.getDeviceId();
        }

        if (deviceInfo.getOs() != null) {
            ribUser.OS = deviceInfo.getOs();
        }

        if (deviceInfo.getAppVersion() != null) {
            ribUser.appVersion = deviceInfo.getAppVersion();
        }

        return UserService.updateUser(getZalbera(true), ribUser);
    }
	
	@Override
	public void initialiseFeatureManager() {
		// With no user loaded nothing is initialised; a user without OVA3 gets the OVA2 setup,
		// including one with neither product feature.
		if (mUser != null){
			if (mUser.hasFeature(User.Feature.OVA3)) {
				OVAFeatureManager.initialiseToOVA3(mContext);
			} else {
				OVAFeatureManager.initialiseToOVA2(mContext);
			}
		}
	}	
	
	/**
	 * FIND_ME_FOLLOW_ME always asks the platform. The other two read mUser's features, which
	 * getUser and setBooleanSetting set; the refresh before them updates the stored user and PIN.
	 * Unknown settings give false.
	 */
	@Override
	public boolean getBooleanSetting(VoicePlatformSetting setting) {
		
		boolean booleanSetting = false;
		
		switch(setting) {
		case FIND_ME_FOLLOW_ME:
			booleanSetting = CallRulesService.getFindMeFollowMeState(getZalbera(true));
			break;
		case TRANSCRIPTION_ENABLED:
			if (!onUiThread()) {
				getUserFromPlatform();
			}
			booleanSetting = mUser.hasFeature(User.Feature.TRANSCRIPTIONS_ENABLED);
			break;
		case FIRST_TIME_SETUP_COMPLETE:
			if (!onUiThread()) {
				getUserFromPlatform();
			}
			booleanSetting = mUser.hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
			break;
		default:
			booleanSetting = false;
			break;			
		}
		
		return booleanSetting;
	}

	/**
	 * Fetches the logged-in user, changes one field and sends the user back; mUser's feature is
	 * updated only after the platform accepts. newValue is unboxed, so it must not be null. Any
	 * failure gives ERROR.
	 */
	@Override
	public InsertResult setBooleanSetting(VoicePlatformSetting setting,	Boolean newValue) {
		
		InsertResult success = InsertResult.ERROR;
		
		switch(setting) {
		case FIND_ME_FOLLOW_ME:
			success = CallRulesService.setFindMeFollowMe(getZalbera(true), newValue.booleanValue()) ? InsertResult.SUCCESS : InsertResult.ERROR;
			break;
		case TRANSCRIPTION_ENABLED:
			ZalberaUser ribUser = UserService.getLoggedInUser(getZalbera(true));
			if (ribUser != null) {
				// true maps to "AUTOMATED" and false to "DISABLED", matching the check in getUser.
				ribUser.transcriptionMode = (newValue.booleanValue() == true) ? "AUTOMATED" : "DISABLED";
				if (UserService.updateUser(getZalbera(true), ribUser)) {
					success = InsertResult.SUCCESS;
					mUser.setFeature(User.Feature.TRANSCRIPTIONS_ENABLED, newValue);
				}
			}
			break;
		case FIRST_TIME_SETUP_COMPLETE:
			ZalberaUser user = UserService.getLoggedInUser(getZalbera(true));
			if (user != null) {
				user.firstTimeSetupComplete = newValue.booleanValue();
				if (UserService.updateUser(getZalbera(true), user)) {
					success = InsertResult.SUCCESS;
					mUser.setFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE, newValue);
				}
			}
			break;
		default:
			break;			
		}
		
		return success;
	}

	@Override
	public String getStringSetting(VoicePlatformSetting setting) {
		
		String value = "";
		
		// Off the UI thread the refresh runs before every setting, including the two read from
		// provisionMetadata.
		if (!onUiThread()) {
			getUserFromPlatform();
		}
		
		switch(setting) {
		case VOICEMAIL_PIN:
			// If current user settings do not exist, set them up
			if (mUser == null || mUser.getVoicemailPin() == null) {
				// getUser fills the PIN from the platform or stored user record.
				mUser = getUser();
			}
			value = mUser.getVoicemailPin();
			break;
		case SUPPORT_EMAIL_ADDRESS:
			if (provisionMetadata != null){
				value = provisionMetadata.getSupportEmail();
			}
			break;
		case CUSTOMER_NAME:
			if (provisionMetadata != null){
				value = provisionMetadata.getCustomer();
			}
			break;
		default:
			break;			
		}
		
		return value;
	}

	/**
	 * Only VOICEMAIL_PIN is handled; any other setting gives ERROR. On success the user is re-read
	 * so mUser and the database hold the new PIN.
	 */
	@Override
	public InsertResult setStringSetting(VoicePlatformSetting setting, String newValue) {
		
		InsertResult result = InsertResult.ERROR;
		
		switch(setting) {
		case VOICEMAIL_PIN:
			UserService updateVMPin = new UserService();
			boolean success = updateVMPin.updateVoicemailPin(getZalbera(true), newValue);
			if (success) {
				result = InsertResult.SUCCESS;
				getUserFromPlatform();
			}
			break;
		default:
			break;			
		}
		
		return result;
	}
	
	/**
	 * Off the UI thread it fetches controls and stores them under "default_controls", updating or
	 * inserting. If the fetch gives null and nothing is stored, defaults are built and stored. On
	 * the UI thread only the stored row is read, which is null if none was ever stored.
	 */
	@Override
	public ConferenceControls getBridgeControls() {
		
		if (!onUiThread()){
			mBridgeControls = BridgeService.getBridgeControlsFromPlatform(getZalbera(true));
			
			if (mBridgeControls != null) {
				mBridgeControls.controlSetName = "default_controls";
				if (getZalberaDBAdapter().getConferenceControls("default_controls") != null) {
					getZalberaDBAdapter().updateConferenceControls(mBridgeControls, "default_controls");
				} else {
					getZalberaDBAdapter().insertConferenceControls(mBridgeControls);
				}	
			} else {
				if (getZalberaDBAdapter().getConferenceControls("default_controls") == null) {
					ConferenceControls controls = new ConferenceControls();
					controls.makeDefaultBridgeControls(mContext);
					mBridgeControls = controls;
					getZalberaDBAdapter().insertConferenceControls(mBridgeControls);
				}
			}
		}		

		// Re-reading means the caller always gets the stored row rather than the fetched object.
		mBridgeControls = getZalberaDBAdapter().getConferenceControls("default_controls");
		
		return mBridgeControls;
	}

	/**
	 * Off the UI thread it sends the controls to the platform, then updates or inserts the stored
	 * "default_controls" row. The platform call's outcome is not checked, so true means the local
	 * copy was written. On the UI thread it returns false and changes nothing.
	 */
	@Override
	public boolean modifyBridgeControls(ConferenceControls controls) {
		
		boolean success = true;
		
		if (!onUiThread()){
		
			BridgeService.putBridgeControlsToPlatform(getZalbera(true), controls);
			
			if (getZalberaDBAdapter().getConferenceControls("default_controls") != null) {
				getZalberaDBAdapter().updateConferenceControls(controls, "default_controls");
			} else {
				getZalberaDBAdapter().insertConferenceControls(controls);
			}
			
			mBridgeControls = controls;

		} else {
			success = false;
		}
		
		return success;
	}

	/**
	 * Alerts are the device rows the notification cursor selects; off the UI thread the device
	 * table is refreshed first. The caller owns the returned cursor.
	 */
	@Override
	public ObjectCursor<Alert> getAlerts() {
		
		if (!onUiThread()) {
			getDevicesFromPlatform();
		}
		
		ZalberaDBAdapter db = getZalberaDBAdapter();
		ObjectCursor<Alert> alerts = new ZalberaAlertObjectCursor(db.getGenericNotificationDeviceCursor());
	    return alerts;
	}
	
	public class ZalberaAlertObjectCursor extends ObjectCursor<Alert> {
	    public ZalberaAlertObjectCursor(Cursor c) {
	        super(c);
	    }
	    /**
	     * Maps whatever row the cursor is on; the caller positions it.
	     */
	    public Alert getObject() {
			Alert a = ZalberaDBAdapter.createAlertFromCursor(mCursor);
	        return a;
	    }
	}

	/**
	 * Finds the stored device by the alert's address and rewrites its alert flags: missed-call
	 * alerts off, notifications on, voicemail and transcription from the alert's features. Audio
	 * attachment changes only for email devices. Returns false when no device matches or the
	 * platform update fails.
	 */
	@Override
	public boolean modifyAlert(Alert point) {
		
		boolean success = true;
		
		ZalberaDevice rD = zalberaDBAdapter.getDeviceByAddress(point.getAddress());
		
		if (rD != null) {
			rD.toJson();
					
			rD.alertMissedCall = false;
			rD.alertVoicemail = point.hasFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
			rD.alertTranscriptions = point.hasFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
			rD.deviceNotify = true;

			if (rD.isEmailEnabled()) {
				rD.alertAttachVoiceMail = point.hasFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
			}

			// sendAlerts is the OR of the four flags: with only voicemail alerts on it is true,
			// with all four off it is false.
			rD.sendAlerts = rD.alertVoicemail | rD.alertTranscriptions |
							rD.alertAttachVoiceMail | rD.alertMissedCall;

			DeviceService deviceService = new DeviceService(mContext, getZalbera(true));
			boolean result = deviceService.updateDevice(rD);
			if (result) {
				getDevicesFromPlatform();
				// Off the UI thread getAlerts refreshes the devices again; its cursor is closed at
				// once since only that refresh is wanted.
				getAlerts().close();
			} else {
				success = false;
			}
		} else {
			success = false;
		}
		
		return success;
	}

	@Override
	public boolean removeAlert(Alert point) {

		boolean success = true;
		
		// Only the id is set, so the delete is keyed on the alert's id.
		ZalberaDevice rD = new ZalberaDevice();
		rD.id = point.getId();
		DeviceService service = new DeviceService(mContext, getZalbera(true));
		boolean result = service.deleteDevice(rD);
		if (result) {
			// Opening getDevices off the UI thread refreshes the local table and the header
			// priority; the cursor itself is not needed.
			getDevices().close();
		} else {
			success = false;
		}

		return success;
	}

	@Override
	public InsertResult insertAlert(Alert a) {

		String emailString = "mailto:" + a.getAddress();
		
		DeviceService deviceService = new DeviceService(mContext, getZalbera(true));
        ZalberaDevice dev = new ZalberaDevice();
        dev.id = emailString;
        dev.rawAddress = emailString;
        dev.deviceNotify = true;
        dev.deviceNotifyType = "EMAIL";
        dev.sendAlerts = true;
        dev.alertTranscriptions = true;
        dev.alertAttachVoiceMail = true;
        dev.alertMissedCall = true;
        dev.alertVoicemail = true;
        InsertResult result = deviceService.createDevice(dev);
        if (result == InsertResult.SUCCESS) {
        	if (deviceService.updateDevice(dev)){
        		getDevicesFromPlatform();
        	}
        }

		return result;
	}

	/**
	 * Begin the verification process.
	 * @return true if the platform accepted the request (HTTP 202)
	 */
	@Override
	public boolean beginVerification() {
		// URL is endpoint + root + user id. A second getZalbera(true) just below reuses the cached
		// login.
		String o2ServiceUrlString = Settings.getRestEndpoint() + PRESENTATION_NUMBER_ROOT + getZalbera(true).getUserId();

		ZalberaHttpRequest oHttpReq = new ZalberaHttpRequest(getZalbera(true));
		oHttpReq.post(o2ServiceUrlString);

		int responseStatus = oHttpReq.getResponseStatus();

		// Only 202 counts as accepted; 200 or any other status gives false.
		return (responseStatus == 202);
	}

	/**
	 * Validate the PIN number associated with the verification
	 * @param passcode the PIN entered by the user
	 * @return the verification result
	 */
	@Override
	public VerifyResult completeVerification(String passcode) {

		// Starts at 500 so that any path which never sets it ends in ERROR.
		int responseStatus = 500;

		try {

			// Same base URL as beginVerification with "/validatepin" appended.
			String o2ServiceUrlString = Settings.getRestEndpoint() + PRESENTATION_NUMBER_ROOT + getZalbera(true).getUserId() + "/validatepin";

			ZalberaHttpRequest oHttpReq = new ZalberaHttpRequest(getZalbera(true));

			JSONObject json = new JSONObject();
			// Request body is a JSON object with the PIN under "pin".
			json.put("pin", passcode);

			oHttpReq.put(o2ServiceUrlString, json.toString());
			responseStatus = oHttpReq.getResponseStatus();

			Log.d("BTVoiceApps", "OVA3 Verification: PIN Verification sent. Response: " + responseStatus);

		} catch (BadRequestException oZalberaException) {
			// 400 means a wrong PIN. Other codes give ERROR.
			if (oZalberaException.getErrorCode() == 400) {
				return VerifyResult.WRONG_PIN;
			} else if (oZalberaException.getErrorCode() == 410) {
				return VerifyResult.TOO_MANY_ATTEMPTS;
			} else {
				return VerifyResult.ERROR;
			}
		} catch (HttpException oZalberaException) {
			 // 410 (a plain HttpException) and 419 mean too many attempts. Any other HTTP error
			 // falls through with status 500 and gives ERROR.
			 if (oZalberaException.getErrorCode() == 410 || oZalberaException.getErrorCode() == 419) {
				return VerifyResult.TOO_MANY_ATTEMPTS;
			 }
		} catch (Exception oException) {
			// Non-HTTP failures are logged; the status stays at whatever was set, 500 if put never
			// returned.
			Log.e("BTVoiceApps", "Could not setup OVA3. Response: " + responseStatus, oException);
		}

		// Final mapping: 200 correct, 400 wrong, 410 too many attempts, anything else ERROR, so a
		// 204 reply gives ERROR.
		if (responseStatus == 200) {
			return VerifyResult.CORRECT_PIN;
		} else if (responseStatus == 400) {
			return VerifyResult.WRONG_PIN;
		} else if (responseStatus == 410) {
			return VerifyResult.TOO_MANY_ATTEMPTS;
		} else {
			return VerifyResult.ERROR;
		}
	}
	
	/**
	 * Off the UI thread the device table is refreshed first. The returned cursor has already been
	 * moved by the header calculation, so callers must reposition it, and they must close it.
	 */
	@Override
	public ObjectCursor<Device> getDevices() {
		if (!onUiThread()) {
			getDevicesFromPlatform();
		}
		ObjectCursor<Device> devices = new ZalberaDeviceObjectCursor(getZalberaDBAdapter().getAllDevicesCursor());
		return setDeviceWithSectionHeader(devices);
	}

	private ObjectCursor<Device> setDeviceWithSectionHeader(
			ObjectCursor<Device> devices) {
		// With priorities 1, 2, 6, PUBLIC, PUBLIC, the walk steps back two rows, stops on 6 and
		// sets header priority 6. With every row PUBLIC the cursor ends before the first row.
		if (devices != null)
			if (devices.getCount() > 0){
				// Starts from the last row and steps back past PUBLIC_DEVICE_ORDER_PRIORITY rows. The first other
				// priority found becomes the header priority; with none, it is left as it was.
				boolean found = devices.moveToLast();
				//ignore the non ova devices
				while (found && devices.getObject().priority == Device.PUBLIC_DEVICE_ORDER_PRIORITY) {
					found = devices.moveToPrevious();
				}
				if (found) {
					setDevicePriorityToShowHeader(devices.getObject().priority);
				}
			}
		return devices;
	}

	public class ZalberaDeviceObjectCursor extends ObjectCursor<Device> {
	    public ZalberaDeviceObjectCursor(Cursor c) {
	        super(c);
	    }
        @Override
		public Device getObject() {
	    	Device device = ZalberaDBAdapter.createDeviceFromCursor(mCursor);
	    	return device;
        }
	}

	/**
	 * Fetches all devices, sets their display values and replaces the whole local device table.
	 * The 900000 ms (15 minute) interval only feeds the log line; the fetch runs on every call.
	 */
	private void getDevicesFromPlatform() {
		Log.d("BTVoiceApps", "Refreshing OVADevices");
		int refreshInterval = 900000;
		Date currentDate = new Date(System.currentTimeMillis());
		Date refreshPlusCuurentDate = new Date(getLastRefreshDevicesTime()+refreshInterval);
		
		Log.d("BTVoiceApps", "RefreshDevices: CurrentDate - " + currentDate + " LastRefresh: - " +
				refreshPlusCuurentDate + " - RefreshInterval: " + refreshInterval);
			
		DeviceService deviceService = new DeviceService(mContext, getZalbera(true));
		List<ZalberaDevice> deviceList = deviceService.getDevices();
		
		// A null or empty result leaves the stored devices and the refresh time untouched, so
		// readers keep the last good list.
		if (deviceList != null && !deviceList.isEmpty()) {	
			setLastRefreshDevicesTime(System.currentTimeMillis());
			// Must come before the insert, since the stored rows carry the priority, editable,
			// ringable and description values set there.
			setOVASpecificDeviceParams(deviceList);
			getZalberaDBAdapter().deleteAllDevicesAndInsertUpdatedList(deviceList);
		}
	}

	/**
	 * Gets the ringing states once, then gives each device its editable flag, priority and
	 * description and caches the mobile and web numbers in preferences. The checks run in order
	 * and later matches overwrite earlier ones: mobile 1, web 2 (0 for OVA3 users), desk phone 3,
	 * SIP 4, CLI 5, plain non-purpose tel 6.
	 */
	private void setOVASpecificDeviceParams(List<ZalberaDevice> deviceList) {

		List<CallRoutingService.CallRouting> ringingStates = CallRoutingService.getRingingStates(getZalbera(true));
		
		OVAFeatureManager.getFeatureManager(mContext).isFeatureEnabled("platform_web_device_feature");
		
		for (ZalberaDevice zalberaDevice : deviceList) {
			
			// Only tel devices that are not purpose numbers can be edited.
			if (zalberaDevice.isTelDevice() && !zalberaDevice.purposeNumber) {
				zalberaDevice.isEditable = true;
			} else {
				zalberaDevice.isEditable = false;
			}

			// A fresh editor is opened for each device and committed at the end of each pass.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();

			if (zalberaDevice.isOVAMobileDevice()) {
				zalberaDevice.priority = 1;
				zalberaDevice.setDescription("My Mobile App");
				editor.putString("com.bt.zalbera.r4android.CACHED_OVA_MOBILESIP_NUMBER", zalberaDevice.id);
			}
			
			if (zalberaDevice.isOVAWebDevice()) {
				// mUser must already exist here; OVA3 web devices get priority 0 with no
				// description or cached number.
				if (mUser.hasFeature(User.Feature.OVA3)) {
					zalberaDevice.priority = 0;
				} else {
					zalberaDevice.priority = 2;
					zalberaDevice.setDescription("My Web App");
					editor.putString("com.bt.zalbera.r4android.CACHED_OVA_WEB_NUMBER", zalberaDevice.id);
				}
			}
			
			if (zalberaDevice.isOVAPolycomDevice()) {
				zalberaDevice.priority = 3;
				zalberaDevice.setDescription("My BT Desk Phone");
			}
			
			if (zalberaDevice.isOVASipDevice()) {
				zalberaDevice.priority = 4;
				zalberaDevice.setDescription("My SIP phone");
			}
			
			if (zalberaDevice.isOVACliDevice()){
				zalberaDevice.priority = 5;
				zalberaDevice.setDescription("My Mobile");
			}
			
			if (zalberaDevice.isTelDevice() && !zalberaDevice.purposeNumber) {
				zalberaDevice.priority = 6;
			}
			
			// For non-purpose sip or tel ids, isRingable takes the active flag of the routing
			// entry whose deviceId equals the id; the last match wins and no match leaves it as
			// fetched.
			if ((!zalberaDevice.purposeNumber) && (zalberaDevice.id.startsWith("sip") || zalberaDevice.id.startsWith("tel"))) {
				if (ringingStates != null){
					for (CallRoutingService.CallRouting callRouting : ringingStates) {
						if (zalberaDevice.id.equals(callRouting.deviceId)) {
							zalberaDevice.isRingable = callRouting.active;
						}
					}
				}
			}
			editor.commit();
		}
	}
	
	private Device getPurposeNumberDevice() {

		// Reads the store first and refreshes from the platform only when nothing is stored and
		// the thread is not the UI thread, then reads again.
		Device device = getZalberaDBAdapter().getPurposeNumberDevice();
		if (device == null) {
			if (!onUiThread()) {
				getDevicesFromPlatform();
			}
		}

		device = getZalberaDBAdapter().getPurposeNumberDevice();
		return device;
	}	

	/**
	 * Throws on the UI thread. Builds an outgoing, SMS-notified device whose id and raw address
	 * are the given address, so a description "Work" becomes "mobile:Work". After a successful
	 * create it sends a notify update, makes the device ring and refreshes; those results are not
	 * checked and the create result is returned.
	 */
	@Override
	public InsertResult addDevice(Device device) {
		
		if (onUiThread()) {
			throw new UnsupportedOperationException("Method must not run on UI Thread!");
		}
		
		DeviceService deviceService = new DeviceService(mContext, getZalbera(true));
        ZalberaDevice dev = new ZalberaDevice();
        dev.id = device.getAddress();
        dev.rawAddress = device.getAddress();
        dev.deviceOut = true;
        dev.alertTranscriptions = true;
        dev.setDescription("mobile:" + device.getDescription());
        dev.deviceNotify = true;
        // KEYGUARDED maps to answerType, which KEY_TO_ANSWER later updates on its own.
        dev.answerType = device.hasFeature(Device.Feature.KEYGUARDED);
        dev.deviceNotifyType = "SMS";
        InsertResult result = deviceService.createDevice(dev);
        if (result == InsertResult.SUCCESS) {
        	deviceService.updateDeviceNotifyHack(dev);
        	CallRoutingService.setRingingDevice(getZalbera(true), dev);
        	getDevicesFromPlatform();
        }
        return result;		
	}

	@Override
	public boolean modifyDevice(String originalAddress, Device toUpdate, Device.DeviceUpdateFlag properties) {
		
		// Only the id and answerType are filled, so the updates below must touch nothing else.
		ZalberaDevice dev = new ZalberaDevice();
        dev.id = toUpdate.getAddress();
        dev.answerType = toUpdate.hasFeature(Device.Feature.KEYGUARDED);
		boolean result = false;
		List<String> updateAttributes;

		switch (properties) {
    	
    	case KEY_TO_ANSWER:
			// getSession gives the stored session without the login check that getZalbera(true)
			// performs.
			DeviceService service = new DeviceService(mContext, getSession());
    		updateAttributes = new ArrayList<String>();
			// Limits the update to this one attribute so the mostly empty device does not
			// overwrite other fields.
			updateAttributes.add("flagAnswerType");
		    result = service.updateDevice(dev, updateAttributes);
    		break;
    		
    	case FIND_ME_FIRST:
    		// isFindable picks the call: not findable removes the device from ringing, findable
    		// adds it. Flags other than these two give false.
    		if (!toUpdate.isFindable()){
    			 result = CallRoutingService.unsetRingingDevice(getZalbera(true), dev);
    		}
    		else {
    			 result = CallRoutingService.setRingingDevice(getZalbera(true), dev);
    		}
    		break;
    	default:
    		break;
		}
				
		// The local table is refreshed only after a successful change.
		if (result) {
        	getDevicesFromPlatform();
        }
		return result;
	}

	/**
	 * Throws on the UI thread and deletes by id on the platform only; the stored row stays until
	 * the next device refresh.
	 */
	@Override
	public boolean removeDevice(String address) {
		
		if (onUiThread()) {
			throw new UnsupportedOperationException("Method must not run on UI Thread!");
		}
		
		DeviceService deviceService = new DeviceService(mContext, getZalbera(true));
        ZalberaDevice dev = new ZalberaDevice();
        dev.id = address;
	    return deviceService.deleteDevice(dev);
	}

	@Override
	public ObjectCursor<Bridge> getBridges() {

		if (!onUiThread()) {
			
			//first, get all bridges from zalbera and insert into the DB
			List<BridgeDevice> zalberaBridges = BridgeService.getBridgeDevicesFromPlatform(getZalbera(true));
			
			// An empty list still clears the stored bridges; only a null result keeps them.
			if (zalberaBridges != null) {	

				// got bridges from platform - we can assume the DB needs deleting
				getZalberaDBAdapter().deleteBridgeDevices();

				for (BridgeDevice zalberaBridgeDevice : zalberaBridges) {
					getZalberaDBAdapter().insertBridgeDevice(zalberaBridgeDevice);
				}
			}
		}
		// then get the results from the DB and transform into bridges
		ObjectCursor<Bridge> bridges = new ZalberaBridgeObjectCursor(getZalberaDBAdapter().getBridgeDeviceCursor());
		
		return bridges;
	}

	@Override
	public boolean removeBridge(Bridge bridge) {
		
		// A name that matches no stored bridge deletes zero rows, and the method still returns
		// true without posting.
		boolean success = true;
		
		if (onUiThread()) {
			success = false;
			
		} else {
			//update local store
			int result = getZalberaDBAdapter().deleteSingleBridgeDevice(bridge.getBridgeName());
	
			//if delete was successful, post all bridges back to Zalbera server (this will cause delete of 1 device on platform)
			if (result > 0) {
				success = postBridgeDevicesToPlatform();
			}
		}
		
		return success;
	}

	@Override
	public boolean modifyBridge(Bridge bridge) {

		boolean success = false;
		
		if (onUiThread()) {
			success = false;
			
		} else {
			//update local store
			BridgeDevice bD = new BridgeDevice(bridge.getBridgeName(), bridge.getBridgeNumber(), bridge.getChaircode(), bridge.isEditable(), bridge.isChairCodeAllowed());
			int result = getZalberaDBAdapter().updateBridgeDevice(bridge.getBridgeName(), bD);

			//if result was successful, post all bridges back to Zalbera server
			if (result == 1) {
				success = postBridgeDevicesToPlatform();
			}
		}
		
		return success;
	}

	/**
	 * Sends every stored bridge to the platform, which receives the full current list. Success
	 * needs the first status in 200–206 or 404, and the second in 200–206: [404, 201] gives true,
	 * [200, 500] gives false.
	 */
	private boolean postBridgeDevicesToPlatform() {
		
		Integer[] platformPostResults = BridgeService.updateBridgeDevicesOnPlatform(getZalbera(true), getZalberaDBAdapter().getBridgeDevices());
		
		boolean success = (((platformPostResults[0] >= 200 && platformPostResults[0] <= 206) ||
				platformPostResults[0] == 404) && //a 404 implies bridge(s) already deleted / does not exist on the platform - no action needed
				(platformPostResults[1] >= 200 && platformPostResults[1] <= 206));
		
		return success;
	}

	/**
	 * The duplicate-name check runs before the thread check, so a duplicate is reported even on
	 * the UI thread. The row is inserted locally before posting; if the post fails it stays stored
	 * and the result is ERROR.
	 */
	@Override
	public InsertResult addBridge(Bridge bridge) {
		
		InsertResult success = InsertResult.ERROR;
		
		//check if bridge already exists with the same name
		BridgeDevice dupBridge = getZalberaDBAdapter().getSingleBridgeDeviceBasedOnName(bridge.getBridgeName());
		if (dupBridge != null) {
			success = InsertResult.DUPLICATE_DETECTED;
		}
		else if (onUiThread()) {
			success = InsertResult.ERROR;
			
		} else {
			
			//insert into local DB
			BridgeDevice bD = new BridgeDevice(bridge.getBridgeName(), bridge.getBridgeNumber(), bridge.getChaircode(), bridge.isEditable(), bridge.isChairCodeAllowed());
			getZalberaDBAdapter().insertBridgeDevice(bD);

			boolean postSucceeded = postBridgeDevicesToPlatform();
			if (postSucceeded) {
				success = InsertResult.SUCCESS;
			}
		}

		return success;
	}

	@Override
	public boolean setupCall(String myNumber, String targetNumber) {
		
		boolean success = ClickToCallService.setupCall(getZalbera(true), new ClickToCall(myNumber, targetNumber));
		
		return success;
	}

	@Override
	public void closeDatabase() {
		getZalberaDBAdapter().close();
	}

	/**
	 * Callers get no upload and no error.
	 */
	@Override
	public void putMedia(String mediaPlatformId, byte[] mediaFile) {
		// Platform has no need to put media
	}
	
	/**
	 * Splits the path on "/": the last segment plus ".mp3" is the file name and the one before it
	 * the platform folder, so "x/voicemail/123" reads "123.mp3" from "voicemail". Paths with fewer
	 * than two segments end in the catch and return null. A missing or empty file is downloaded,
	 * otherwise the cached file is reused.
	 */
	@Override
	public File getMedia(String zalberaResourcePath) {
		Log.d("BTVoiceApps", "** Getting media file: " + zalberaResourcePath);
		long startTime = System.currentTimeMillis();
		File targetFile = null;
		try {

			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, "bt");
			dir.mkdirs();
			
			Log.d("BTVoiceApps", "Time to set up directories: " + (System.currentTimeMillis() - startTime));
			
			// last path segment is the file name, the one before it the folder
			String paths[] = zalberaResourcePath.split("/");
			String filename = paths[paths.length - 1] + ".mp3";
			String folder = paths[paths.length - 2];

			targetFile = new File(dir, filename);
			if (!targetFile.exists() || targetFile.length() == 0) {

				FileManager fm = new FileManager(getZalbera(true));

				Folder folderToOpen = fm.getFolder(folder);
				// The stream is opened before the download, so a failed download leaves an empty
				// or partial file for the catch to delete.
				FileOutputStream fos = new FileOutputStream(targetFile);
				try {
					fos.write(folderToOpen.downloadFile(filename, com.zalbera.media.File.AcceptType.APPLICATION_OCTET_STREAM));
				} finally {
					fos.close();
				}

				Log.d("BTVoiceApps", "*** File download complete: " + (System.currentTimeMillis() - startTime));
			}

			// we're re-accessing it, update "last modified" timestamp for cleanup
			targetFile.setLastModified(System.currentTimeMillis());
			
			// perform cleanup of old files, always keeping this file
			long maxSize = Preferences.getIntegerPreference(mContext, "audio_file_cache", 50) * 1000000; // 50MB default
			// The preference is in megabytes times 1,000,000, so 50 gives 50,000,000 bytes; a
			// negative value skips cleanup.
			if (maxSize >= 0) {
				// reset maxSize if it's 0 - 0 means just cache the current file and delete the rest
				maxSize = (maxSize == 0) ? targetFile.length() : maxSize;
				Log.d("BTVoiceApps", "*** Checking for audio file cache cleanup.  Max size is : " + maxSize);
				// Removes the oldest file until the directory fits the limit or nothing more can be
				// removed. The target file is never picked, and its timestamp was just refreshed above.
				long dirSize = Long.MAX_VALUE, newSize;
				// With a 50,000,000 limit and 60,000,000 stored, one removal may give 55,000,000
				// and another 48,000,000, which stops the loop. A removal that fails leaves the
				// size unchanged and also stops it.
				while ((newSize = getTotalDirSize(dir)) > maxSize && newSize < dirSize) {
					dirSize = newSize;
					removeOldestFileExcept(dir, targetFile);
				}
			}
			
			Log.d("BTVoiceApps", "*** Cleanup and returning now: " + (System.currentTimeMillis() - startTime));
			Log.d("BTVoiceApps", "*** Returning MEDIA FILE");

		} catch (Exception oException) {
			
			Log.d("BTVoiceApps", "*** ERROR RETRIEVING MEDIA FILE");
			// If the file has retrieved corrupted (e.g. middle of download interrupted)
			// remove this media file ready for the next retrieval attempt
			if (targetFile != null) {
				try {targetFile.delete();} catch (Exception e) {Log.e("BTVoiceApps", "Could not remove corrupted media file.", oException);}
			}
			// Any failure returns null, including one during cleanup after a good download.
			targetFile = null;
		}
		return targetFile;
	}
	
	@Override
	public void removeMedia(String zalberaResourcePath) {
		
		Log.d("BTVoiceApps", "*** removeMediaFile filename=" + zalberaResourcePath);

		// Null or one-character paths are ignored.
		if (zalberaResourcePath == null || zalberaResourcePath.length() <= 1) {
			return;
		}
		
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, "bt");
			// last path segment is the file name
			String paths[] = zalberaResourcePath.split("/");
			// Only the last segment is used here; the folder part is not needed to find the cached
			// file.
			String filename = paths[paths.length - 1] + ".mp3";
	
			File targetFile = new File(dir, filename);
			delete(targetFile);
			// File.delete() does not recurse, so this removes the "bt" directory only if it is now empty.
			dir.delete();
			
		} catch (Exception e) {
			Log.d("BTVoiceApps", "*** ERROR Deleting media file" + zalberaResourcePath, e);
		}
	}
	
	@Override
	public void removeAllMedia() {
		
		try {
			// delete all files
			File sdCard = Environment.getExternalStorageDirectory();
			Log.d("BTVoiceApps", "*** Attempting to delete all files in " + sdCard + "/bt");
			// Removes the cache folder and everything in it.
			delete(new File(sdCard, "bt"));
			
		} catch (Exception e) {
			Log.d("BTVoiceApps", "*** ERROR Deleting all media files", e);
		}
	}	

	/**
	 * For users without OVA3, off the UI thread, the call log service refreshes the local table
	 * first; getUser itself may call the platform. The stored logs are read over the full time
	 * range 0 to Long.MAX_VALUE, filtered by the saved recents search value.
	 */
	@Override
	public ObjectCursor<CallLog> getAllCallLogs(boolean performInAsync) {
				
		if (!getUser().hasFeature(User.Feature.OVA3)) {
			// Refresh from zalbera - this updates the local DB for next layer to query
			if (!onUiThread()) {
				CallLogsService.refreshLogs(mContext);
			}
		}
		String searchValue = Preferences.getStringPreference(mContext, "preference_temp_recents_search_value", null);
		ObjectCursor<CallLog> calls = new ZalberaCallLogObjectCursor(getZalberaDBAdapter().getCallLogCursor(0, Long.MAX_VALUE, searchValue));
		return calls;
	}

	public class ZalberaCallLogObjectCursor extends ObjectCursor<CallLog> {
		public ZalberaCallLogObjectCursor(Cursor c) {
			super(c);
		}
		public CallLog getObject() {
			return ZalberaDBAdapter.makeCallLogFromCursor(mCursor);
		}
	}

	@Override
	public ObjectCursor<CallLog> getMissedCallLogs(boolean performInAsync) {
		
		// Refreshes only when the user lacks OVA3, the thread is not the UI thread and
		// performInAsync is true.
		if (!getUser().hasFeature(User.Feature.OVA3) && (!onUiThread() && performInAsync)) {
			CallLogsService.refreshLogs(mContext);
		}

		String searchValue = Preferences.getStringPreference(mContext, "preference_temp_recents_search_value", null);
		ObjectCursor<CallLog> calls = new ZalberaCallLogObjectCursor(getZalberaDBAdapter().getMissedCallLogs(searchValue));
		return calls;
	}

	/**
	 * Utility method to create a common call log object from a call log cursor
	 * @param c the cursor object
	 * @return the common call log
	 */

	public CallLog createCommonCallLogFromCursor(Cursor c) {
		// Columns are looked up by name, so a missing column throws IllegalArgumentException, and
		// an unknown direction or outcome string makes valueOf throw. Outbound calls become
		// OUTGOING with no outcome; inbound ones become INCOMING, and only MISSED sets an outcome.
		CallLog callLog = new CallLog();
        
		callLog.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		callLog.setPlatformId(c.getString(c.getColumnIndexOrThrow("ribbitid")));
		callLog.setSourceURI(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_SRC_URI)));
		callLog.setTargetURI(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_TARGET_URI)));
		
		callLog.setStartTime(new Date(c.getLong(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_START))));
		callLog.setEndTime(new Date(c.getLong(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_END))));
		// Start of day is derived from the start time through DateUtil.
		callLog.setStartOfDay(DateUtil.getStartOfDay(callLog.getStartTime().getTime()));
		
		Call.Direction callDirection = Call.Direction.valueOf(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_DIRECTION)));
		com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome callOutcome = com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.valueOf(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_OUTCOME)));
		
		// Propagate call outcome to common model
		if (callDirection == Call.Direction.OUTBOUND) {
			callLog.setCallType(CallLog.Type.OUTGOING);
		} else {
			callLog.setCallType(CallLog.Type.INCOMING);
			if (callOutcome == com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.MISSED) {
				callLog.setOutcome(CallLog.Outcome.MISSED);
			}
		}
		
		return callLog;
	}
	
	/**
	 * Off the UI thread voicemails are synced first; the cursor then reads stored messages of the
	 * given type.
	 */
	@Override
	public ObjectCursor<Message> getMessages(String messageType) {

		if (!onUiThread()) {
			// first, refresh the messages locally from zalbera voicemails
			getMessagesFromPlatform();
		}
		
		ObjectCursor<Message> messageList = new ZalberaMessageObjectCursor(getZalberaDBAdapter().getMessageCursor(messageType));
		return messageList;
	}

	@Override
	public ObjectCursor<Message> getUnreadMessages() {

		if (!onUiThread()) {
			// first, refresh the messages locally from zalbera voicemails
			getMessagesFromPlatform();
		}

		ObjectCursor<Message> messages = new ZalberaMessageObjectCursor(getZalberaDBAdapter().getUnreadMessageCursor());
		return messages;
	}

	public class ZalberaMessageObjectCursor extends ObjectCursor<Message> {
	    public ZalberaMessageObjectCursor(Cursor c) {
	        super(c);
	    }
	    public Message getObject() {
	    	return ZalberaDBAdapter.newMessageFromMessageCursor(mCursor); 
	    }
	}

	/**
	  * This method will only read from Zalbera if network is available.
	  */
	public void getMessagesFromPlatform() {
		
		// first, check if we're in a position to read messages from the network
		if ((NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)) && NetworkUtil.hasConnectionToInternet(mContext)) { 
			
			Log.d("BTVoiceApps", "refreshing messages");
			
			List<String> messageIDs = new ArrayList<String>();
			
			try {
				ZalberaDBAdapter db = getZalberaDBAdapter();
				List<MessageHandler> zalberaMessages = new MessageManager(getZalbera(true)).getUndeletedVoicemail();
				
				for (MessageHandler zalberaMsg : zalberaMessages) {
					
					messageIDs.add(zalberaMsg.getId());
					
						//if any returned message does not already exist in DB, add it...
						String media = null;
						if (zalberaMsg.getMediaURI() != null) {
							media = zalberaMsg.getMediaURI();
						}

                        long unixtime = zalberaMsg.getCreateDate().getTime();
                        boolean bExists = db.messageExists(zalberaMsg.getId());
                        // Looked up for every message, though only the insert below uses it.
                        LocalAndroidContact matchedContact = ContactManager.getInstance().getAndroidContact(mContext, zalberaMsg.getSourceURI());

                        // If either the new status or the updated body has changed, take the local modified time and new/updated body...
                        if (bExists) {
                        	Message dbMsg = db.getMessage(zalberaMsg.getId());
                        	
                    		// Update the body of the message if it is different to last known version
                        	if (zalberaMsg.getBody() == null || !zalberaMsg.getBody().equals(dbMsg.getBody())) {
                        		db.updateMessage(zalberaMsg.getId(), (zalberaMsg.getBody()==null?"":zalberaMsg.getBody()));
                        	}

                        	// Update the status of the message if it is different to last known version
                        	boolean remoteIsNew = isNewMessage(zalberaMsg);
                        	if (remoteIsNew != dbMsg.isNew()) {

                        		// Only update if the status has actually changed AND the last known modified time is older than what we have
                        		if (dbMsg.getModifiedTimestamp() < zalberaMsg.getStatusDate().getTime()) {
                        			db.updateMessage(zalberaMsg.getId(), isNewMessage(zalberaMsg) ? 1 : 0);
                        		}
                        		else {
                        			// The local copy is newer, push its status to the platform
                        			modifyMessageStatus(dbMsg);
                        		}
                        	}
                        // IF DOES NOT EXIST LOCALLY	
                        } else {
                        	Long duration = (Long) zalberaMsg.getDuration();
                        	if (duration == null) {
                        		duration = 0L;
                        	}
                        	// Missing or negative durations become 0; seconds are stored in
                        	// milliseconds, so 42 becomes 42000.
                        	if (duration < 0) {
                        		duration = 0L;
                        	}
                        	db.insertMessage(zalberaMsg.getId(), zalberaMsg.getBody()==null?"":zalberaMsg.getBody(), media, zalberaMsg.getSourceURI(), isNewMessage(zalberaMsg) ? 1 : 0,
                        		0, zalberaMsg.getTargetURI(), duration.intValue() * 1000, "inbox", unixtime, 0, matchedContact);
                        }
				}
				// Remove all messages that were not returned from Zalbera platform
				db.removeNonExistentMessages(messageIDs.toArray(new String[0]));

			} catch (Exception e) {
				// An exception anywhere in the loop skips the removal step, so no stored message
				// is dropped after a partial fetch.
				Log.e("BTVoiceApps", "Exception occurred while refreshing messages from Zalbera.", e);
			}
		}
	}

	
	/** 
	 * @param zalberaMsg the platform message
	 * @return true if status is "NEW"
	 */
	private static boolean isNewMessage(MessageHandler zalberaMsg) {
		// True only when the platform status is NEW.
		return (zalberaMsg.getStatus().equals(com.zalbera.schema.Message.Status.NEW)?true:false);
	}
	
	/**
	 * @param zalberaMsg the platform message
	 * @param isNew status indicator
	 * @return true if Message status matches the status indicator
	 */
	@SuppressWarnings("unused")
	private static boolean isStatusChanged(MessageHandler zalberaMsg, boolean isNew) {
		// Returns true when the message's newness equals isNew.
		return isNewMessage(zalberaMsg) == isNew;
	}
	
	/**
	 * The stored newness is written first on any thread. Off the UI thread the matching platform
	 * status is set and saved, and success needs both the save and the handler's status afterwards
	 * to match. On the UI thread only the local change happens and true is returned.
	 * getMessagesFromPlatform calls this when the local status is newer.
	 */
	@Override
	public boolean modifyMessageStatus(Message message) {
		
		boolean success = true;
		
		MessageHandler zalberaMsg = new MessageHandler(getZalbera(true), message.getPlatformId());
		
		// Push the current status to the local database first.
		getZalberaDBAdapter().updateMessage(message.getPlatformId(), message.isNew() ? 1 : 0);

		if (!onUiThread()) {
			switch(message.getStatus()) {
			case NEW:
				zalberaMsg.setStatus(com.zalbera.schema.Message.Status.NEW);
				success = attemptToSaveMessage(zalberaMsg);
				if (zalberaMsg != null) {
					success &= zalberaMsg.getStatus().equals(com.zalbera.schema.Message.Status.NEW);
				}
				break;
				
			case READ:
				zalberaMsg.setStatus(com.zalbera.schema.Message.Status.READ);
				success = attemptToSaveMessage(zalberaMsg);
				if (zalberaMsg != null) {
					success &= zalberaMsg.getStatus().equals(com.zalbera.schema.Message.Status.READ);
				}
				break;
				
			case DELETED:
				zalberaMsg.setStatus(com.zalbera.schema.Message.Status.DELETED);
				success = attemptToSaveMessage(zalberaMsg);
				if (zalberaMsg != null) {
					success &= zalberaMsg.getStatus().equals(com.zalbera.schema.Message.Status.DELETED);
				}
				break;
			default:
				break;
			}
		}
		
		return success;
	}

	/**
	 * Save failures are printed and returned as false; callers then also check the handler's status.
	 */
	private boolean attemptToSaveMessage(MessageHandler zalberaMsg) {
		try {
			zalberaMsg.save();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean removeMessage(Message message) {

		// No UI-thread check here, so the platform call runs on whatever thread calls.
		boolean success = true;
		
		MessageHandler zalberaMsg = new MessageHandler(getZalbera(true), message.getPlatformId());
		
		// Push the current status to the local database first.
		getZalberaDBAdapter().updateMessage(message.getPlatformId(), !message.isNew() ? 0 : 1);
		zalberaMsg.setStatus(com.zalbera.schema.Message.Status.DELETED);
		success = attemptToSaveMessage(zalberaMsg);
		
		if (zalberaMsg != null) {
			success &= zalberaMsg.getStatus().equals(com.zalbera.schema.Message.Status.DELETED);
		}

		return success;
	}

	/**
	 * Deletes the file provided, recursively for directories
	 * @param f file or directory to delete
	 * @return true if the file was deleted
	 */
	private boolean delete(File f) {
		
		Log.d("BTVoiceApps", "*** Attempting to delete file=" + f.toString());
		
		boolean success = false;
		if (f.isDirectory()) {
			
			String[] children = f.list();
			for (String child : children) {
				delete(new File(f, child));
			}
			success = f.delete();
		
		} else {
			success = f.delete();
		}
		
		return success;
	}
	
	/**
	 * Deletes the oldest file in the directory (excluding the keep file)
	 * @param dir directory to clean up
	 * @param keep file to keep
	 */
	private void removeOldestFileExcept(File dir, File keep) {
		// Picks the entry with the smallest lastModified other than keep; on a tie the first one
		// listed wins. If keep is the only entry, nothing is removed.
		long oldest = Long.MAX_VALUE;
		File oldestFile = null;
		for (File file : dir.listFiles()) {
			if (!file.equals(keep) && file.lastModified() < oldest) {
				oldest = file.lastModified();
				oldestFile = file;
			}
		}
		if (oldestFile != null) {
			Log.d("BTVoiceApps", "*** Removing oldest file: " + oldestFile.getName());
			try {oldestFile.delete();} catch (Exception e) {Log.e("BTVoiceApps", "Could not clean up audio cache file: " + oldestFile.getName());}
		}
	}

	/**
	 * Finds the total size of a directory.
	 * @param dir directory to measure
	 * @return total size in bytes
	 */
	private long getTotalDirSize(File dir) {
		// Sums only the direct children's lengths; a null listing, for example a missing folder,
		// gives 0.
		long size = 0;
		File flist[] = dir.listFiles();
		if (flist != null) {
			for (int i = 0; i < flist.length; i++) {
				size = size + flist[i].length();
			}
		}
		return size;
	}
	
	/**
	 * The shared session as it is, possibly null, with no creation or login.
	 */
	public static Session getSession() {
		return mSession;
	}
	
	/**
	 * Synchronised on the adapter class so concurrent first calls build one adapter, which keeps
	 * the context it was built with.
	 */
	public static ZalberaDBAdapter getZalberaDBAdapter() {
    	synchronized(ZalberaDBAdapter.class) {
			if(mContext == null) {
				return null;
			}
			if (zalberaDBAdapter == null) {
				zalberaDBAdapter = new ZalberaDBAdapter(mContext);
			}
			return zalberaDBAdapter;
    	}
	}

	public boolean hasLoggedIn() {
		// getZalbera(true) returns the session object even when login failed, so this is true
		// whenever a session exists.
		return getZalbera(true) != null;		
	}
	
	public void setLastRefreshDevicesTime(long currentTime){
		lastRefreshDevicesTime = currentTime;
	}
	
	public long getLastRefreshDevicesTime(){
		return lastRefreshDevicesTime;
	}
	
	public boolean onUiThread(){
		// Threads without a looper get null, which never equals the main looper, so they count as
		// background threads.
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * Returns false on the UI thread. Otherwise it resets, in order: email to the login name,
	 * recents filter, devices and their alerts, the call-using preferences, find-me for users
	 * without OVA3, the SIP 3G preference, bridges, bridge controls and, without OVA3,
	 * notification preferences and PIN. Service results are not checked; only an exception gives
	 * false, leaving earlier steps done.
	 */
	@Override
	public boolean resetSettings() {
		
		if (onUiThread()) {
			return false;
		}
		
		ZalberaDBAdapter mDb = getZalberaDBAdapter();
		
		try {
			// Restore default 'Edit Number' Setting
			ZalberaUser ribUser = getUserFromPlatform();
			ribUser.emailAddress = ribUser.login;
			boolean isOVA3 = (ribUser.product == ZalberaUser.Product.OVA3);
			
			boolean success = UserService.updateUser(getZalbera(true), ribUser);
			if (success) {
				getUserFromPlatform();
			}
			
			// Restore default 'Recent Screen Filter'
			Preferences.setStringPreference(mContext, "pref_recents_filter", "2");
			
			// Only keep OVA Web, OVA Mobile and the device matching the login
			DeviceService deviceService = new DeviceService(mContext, getZalbera(true));
			List<ZalberaDevice> devices = deviceService.getDevices();
			
			for (ZalberaDevice device : devices) {
				
				// Keeps web and mobile devices and the one whose address equals the login,
				// ignoring case; every other device is deleted.
				if (!device.isOVAWebDevice() && !device.isOVAMobileDevice() && !ribUser.login.equalsIgnoreCase(device.address)) {
					deviceService.deleteDevice(device);
				} else {
					
					// OVA3 users get every alert off; others keep only transcription alerts with
					// sendAlerts on.
					if (isOVA3) {
						// No alerts
						device.sendAlerts = false;
						device.alertVoicemail = false;
						device.alertAttachVoiceMail = false;
						device.alertTranscriptions = false;
						device.alertMissedCall = false;
					} else {
						// OVA2
						device.sendAlerts = true;
						device.alertVoicemail = false;
						device.alertAttachVoiceMail = false;
						device.alertTranscriptions = true;
						device.alertMissedCall = false;
					}
					deviceService.updateDevice(device);
				}
			}
			getDevicesFromPlatform();
				
			// Restore default setting for 'Call Directly'
			ZalberaDevice dev = new ZalberaDevice();
			// This device only supplies the two preference values below; nothing is sent to the
			// platform.
			dev.address = "";
	        dev.rawAddress = mContext.getString(R.string.call_directly);
	        dev.setDescription(mContext.getString(R.string.call_directly));
	        Preferences.setStringPreference(mContext, "pref_call_using", dev.rawAddress);
	        Preferences.setStringPreference(mContext, "pref_call_using_label", dev.getDescription());
	        
			// Restore default 'Call Divert All' Setting
			if (!isOVA3) {
				CallRulesService.setFindMeFollowMe(getZalbera(true));
			}
			
			// Restore default 3G SIP setting
			Preferences.setBooleanPreference(mContext, "pref_sip_3G", false);
			
			// Restore default bridge setting
			mDb.deleteBridgeDevices();
			// The store was just cleared, so the platform receives an empty bridge list.
			postBridgeDevicesToPlatform();
			Preferences.setBooleanPreference(mContext, "preference_first_company_defaults_run", true);
			
			ConferenceControls controls= new ConferenceControls();			
			controls.makeDefaultBridgeControls(mContext);
			modifyBridgeControls(controls);
			
			// Restore default Notifications/Transcription/Voicemail PIN settings
			if (!isOVA3) {
				Preferences.setBooleanPreference(mContext, "pref_notifications", false);
				Preferences.setBooleanPreference(mContext, "pref_voicemail_transcription", true);
				UserService userService = new UserService();
				userService.updateVoicemailPin(getZalbera(true), getDefaultVoicemailPIN());
			}
			// Success!
			return true;
		} catch (Exception e) {
			// Failure!
			return false;
		}
	}
	
	/**
	 * Retrieves the latest user data from the platform and stores it locally.
	 * @return ZalberaUser if platform call succeeds, otherwise null.
	 */
	private ZalberaUser getUserFromPlatform() {
		ZalberaUser zalberaUser = UserService.getLoggedInUser(getZalbera(true));
		if (zalberaUser != null) {
			updateLocalUser(zalberaUser);
		} 
		return zalberaUser;
	}
	
	private void updateLocalUser(ZalberaUser zalberaUser) {

		// Created on first use; only non-null user fields overwrite its values.
		if (provisionMetadata == null) {
			provisionMetadata = new ProvisionMetadata();
		}
		
		if (zalberaUser.supportEmailAddress != null) {
			provisionMetadata.setSupportEmail(zalberaUser.supportEmailAddress);
		}
		
		if (zalberaUser.companyName != null) {
			provisionMetadata.setCustomer(zalberaUser.companyName);
		}
		
		//get PIN
		String voicemailPin = UserService.getVoicemailPin(getZalbera(true));
		if (voicemailPin != null) {
			mUser.setVoicemailPin(voicemailPin);
			zalberaUser.voicemailPin = voicemailPin;
		}

		getZalberaDBAdapter().updateUser(zalberaUser);
		
		// Store the SIP username, refreshing devices if it is not known yet
		String sipUsername = getZalberaDBAdapter().getSipCredentialsUsername();
		if (sipUsername == null) {
			// Opening getDevices refreshes devices off the UI thread, which stores the SIP
			// credentials; on the UI thread it only reads the store.
			getDevices().close();
			sipUsername = getZalberaDBAdapter().getSipCredentialsUsername();
		}
		
		if (sipUsername != null) {
			// strip the URI scheme and an optional leading '+'
			mUser.setSipUsername(sipUsername.replaceFirst("^.*:\\+?", ""));
		}
		
		mUser.setEmail(zalberaUser.emailAddress);
		mUser.setFirstname(zalberaUser.forename);
		mUser.setLastname(zalberaUser.surname);
		mUser.setLocale(zalberaUser.locale);
		
		// Store the caller id (defaults as prefix always 'tel:' - trim it and store in preference)
		if (zalberaUser.callerId != null && !zalberaUser.callerId.equals("")) {
			Preferences.setStringPreference(mContext, "callerId", zalberaUser.callerId.replace("tel:", ""));
		}
		
		if (zalberaUser.presentationNumber != null && !zalberaUser.presentationNumber.equals("")) {
			Preferences.setStringPreference(mContext, "presentationNumber", zalberaUser.presentationNumber.replace("tel:", ""));
		}
		
	}

    /**
     * Copies email and names from mUser onto a fresh platform user and sends it, so edits to mUser
     * must come first. On success the user is re-read so the store matches the platform.
     */
    @Override
    public InsertResult pushUserDetailsChanges() {

        String email = mUser.getEmail();
        String firstname = mUser.getFirstname();
        String lastname = mUser.getLastname();
        InsertResult result;

        ZalberaUser ribUser = getUserFromPlatform();
        ribUser.emailAddress = email;
        ribUser.forename = firstname;
        ribUser.surname = lastname;

        boolean success = UserService.updateUser(getZalbera(true), ribUser);
        if (success) {
            getUserFromPlatform(); //forces a re-sync with the Platform / DB
            result = InsertResult.SUCCESS;
        } else {
            result = InsertResult.ERROR;
        }

        return result;
    }

	public String getDefaultVoicemailPIN() {
		return DEFAULT_VOICEMAIL_PIN;
	}

	public String getDefaultVoicemailUpdateText() {
		return mContext.getString(R.string.update_voicemail_pin_message_zalbera);
	}

	@Override
	public String getFirstTimeSetupDefaultVoicemailUpdateText() {
		return mContext.getString(R.string.dialog_2_9_message_zalbera);
	}

	@Override
	public int getDevicePriorityToShowHeader() {
		// Set as a side effect of getDevices.
		return devicePriorityToShowHeader;
	}

	@Override
	public void setDevicePriorityToShowHeader(int priority) {
		devicePriorityToShowHeader = priority;
	}

	@Override
	public void updateCallLogContactName(long rowId, String localContactName) {
		getZalberaDBAdapter().updateCallLogLocalName(rowId, localContactName);	
	}
	
	/**
	 * The contact is matched on the source URI for incoming calls and on the target otherwise.
	 * Non-OUTGOING types are stored as inbound, and outcomes map one-to-one with unknown ones
	 * stored as ERROR. The target is normalised, keeping the original when formatting fails.
	 * Always returns true.
	 */
	@Override
	public boolean insertLocalCallLog(CallLog cl) {

		LocalAndroidContact matchedContact;
		if (cl.getCallType() == CallLog.Type.INCOMING) {
			matchedContact = ContactManager.getInstance().getAndroidContact(mContext, cl.getSourceURI());
		} else {
			matchedContact = ContactManager.getInstance().getAndroidContact(mContext, cl.getTargetURI());
		}
		
		// Create a DB-friendly platform-specific call log
		com.bt.voiceapps.ova.zalbera.model.CallLog dbCallLog = new com.bt.voiceapps.ova.zalbera.model.CallLog();
		dbCallLog.setId(cl.getId());
		dbCallLog.setZalberaId(cl.getPlatformId());
		dbCallLog.setSourceURI(cl.getSourceURI());
		dbCallLog.setTargetURI(cl.getTargetURI());
		dbCallLog.setStartTime(cl.getStartTime());
		dbCallLog.setEndTime(cl.getEndTime());
		if (cl.getCallType() == CallLog.Type.OUTGOING) {
			dbCallLog.setDirection(Call.Direction.OUTBOUND);
		} else {
			dbCallLog.setDirection(Call.Direction.INBOUND);
		}
		
		// Translate support outcome list - matches native Zalbera DB
		switch (cl.getOutcome()) {
		case ANSWERED:
			dbCallLog.setOutcome(com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.ANSWERED);
			break;
		case CANCELLED:
			dbCallLog.setOutcome(com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.CANCELLED);
			break;
		case ERROR:
			dbCallLog.setOutcome(com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.ERROR);
			break;
		case FAILED:
			dbCallLog.setOutcome(com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.FAILED);
			break;
		case MISSED:
			dbCallLog.setOutcome(com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.MISSED);
			break;
		default:
			dbCallLog.setOutcome(com.bt.voiceapps.ova.zalbera.model.CallLog.CallOutcome.ERROR);
			break;		
		}
		
		PhoneNumberFormatter pnf = new PhoneNumberFormatter(dbCallLog.getTargetURI());
		try {
			String pn = pnf.getNormalized();
			dbCallLog.setTargetURI(pn);
		} catch (PhoneNumberFormatException e) {
			
		}
		
		getZalberaDBAdapter().insertCallLog(dbCallLog, matchedContact);
		
		return true;
	}

	@Override
	public boolean specificTableReset() {
		getZalberaDBAdapter().minimalDatabaseReset();
		return true;
	}	
	
	public class ZalberaBridgeObjectCursor extends ObjectCursor<Bridge> {
		public ZalberaBridgeObjectCursor(Cursor c) {
			super(c);
		}
		public Bridge getObject() {
			return ZalberaDBAdapter.makeBridgeFromCursor(mCursor);
		}
	}
}
