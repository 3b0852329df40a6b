/*
 * Implements the voice-platform interface on top of a Retrofit REST back end, and mirrors remote
 * user, device, bridge, alert, voicemail and call-log data into a local DBAdapter database that
 * callers read through ObjectCursors. Most public operations first check whether they run on the
 * main looper. Off the main looper they call the network and refresh the database; on it they skip
 * the network and either return cached rows or report failure. setCredentials or login must supply
 * the config and credentials before any service getter runs, because the lazily built RestAdapter
 * reads savedConfig.restAddress and its interceptor reads the saved username and password.
 * updateUserAndMetadataFromPlatform fills mUser, clientMetadata and provisionMetadata, which many
 * other methods then read or send back, and downloaded audio is kept in a size-limited cache on
 * external storage.
 */
package com.bt.voiceapps.ova.arc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.bt.voiceapps.core.common.DBAdapter;
import com.bt.voiceapps.core.common.ObjectCursor;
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
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.arc.api.ClickToCall;
import com.bt.voiceapps.ova.arc.api.DeviceProvisioning;
import com.bt.voiceapps.ova.arc.api.UserManagement;
import com.bt.voiceapps.ova.arc.model.Call;
import com.bt.voiceapps.ova.arc.model.ClickToCallRequest;
import com.bt.voiceapps.ova.arc.model.ClickToCallResponse;
import com.bt.voiceapps.ova.arc.model.ClientMetadata;
import com.bt.voiceapps.ova.arc.model.DeviceType;
import com.bt.voiceapps.ova.arc.model.DeviceUpdate;
import com.bt.voiceapps.ova.arc.model.FormattedDate;
import com.bt.voiceapps.ova.arc.model.NotificationAddress;
import com.bt.voiceapps.ova.arc.model.Page;
import com.bt.voiceapps.ova.arc.model.ProvisionMetadata;
import com.bt.voiceapps.ova.arc.model.TranscriptionConfigRequest;
import com.bt.voiceapps.ova.arc.model.UserRequest;
import com.bt.voiceapps.ova.arc.model.UserResponse;
import com.bt.voiceapps.ova.arc.model.UserVerifyPINRequest;
import com.bt.voiceapps.ova.arc.model.Voicemail;
import com.bt.voiceapps.ova.arc.model.VoicemailConfig;
import com.bt.voiceapps.ova.service.OVAFeatureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;

public class ARCPlatform implements VoicePlatform {
	/**
	 * Returned by getDefaultVoicemailPIN, which resetSettings passes to setStringSetting when it
	 * resets the voicemail PIN.
	 */
	private static final String DEFAULT_VOICEMAIL_PIN = "";
	/**
	 * Milliseconds subtracted from the oldest pending message's timestamp in
	 * getMessagesFromPlatform, so the fetch window starts one minute earlier.
	 */
	private static final long ONE_MINUTE = 60000;

	public static final String platformName = "ARC";

	/**
	 * Built on first use and then reused, so the endpoint is fixed by whatever savedConfig held at
	 * that moment; later setCredentials calls change the auth header but not the endpoint.
	 */
	private RestAdapter restAdapter;
	private PlatformConfig savedConfig;

	/**
	 * Null until updateUserAndMetadataFromPlatform succeeds; many methods below dereference it
	 * directly, so they expect a successful login or getUser beforehand.
	 */
	private User mUser;
	private String savedUsername;
	private String savedPassword;
	/**
	 * In-memory copy of the user's client metadata; bridge, controls and first-time-setup edits
	 * are applied here and then sent whole by sendClientMetadataToPlatform.
	 */
	private ClientMetadata clientMetadata;
	private ConferenceControls conferenceControls;
	private VoicemailConfig voicemailConfig;
	private ProvisionMetadata provisionMetadata;
	private DBAdapter mDB;
	private Context mContext;
	/**
	 * Priority of the last non-public device, written by setDeviceWithSectionHeader; stays 0 until
	 * one is found and is not reset when a later list has none.
	 */
	private int devicePriorityToShowHeader = 0;

	public int getDevicePriorityToShowHeader() {
		return devicePriorityToShowHeader;
	}

	public void setDevicePriorityToShowHeader(int devicePriorityToShowHeader) {
		this.devicePriorityToShowHeader = devicePriorityToShowHeader;
	}

	public ARCPlatform(Context context) {
		mContext = context;
	}

	@SuppressLint("NewApi")
	private RestAdapter getRestAdapter() {
		// Requires savedConfig to be set, since the builder reads its restAddress on first
		// construction.
		if (restAdapter != null) {
			return restAdapter;
		}

		restAdapter = new RestAdapter.Builder()
				.setEndpoint(savedConfig.restAddress)
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.setLog(new AndroidLog("BTVoiceApps"))
				.setErrorHandler(new ErrorHandler() {
					@Override
					public Throwable handleError(RetrofitError cause) {
						cause.printStackTrace();
						// Returning the RetrofitError itself means service calls throw it
						// unchanged, which lets callers inspect getResponse().getStatus() for
						// codes such as 409, 410 and 429.
						return cause;
					}
				})
				.setRequestInterceptor(new RequestInterceptor() {

					@Override
					public void intercept(RequestFacade request) {
						// Built per request, so new credentials from setCredentials apply to the
						// very next call; e.g. "alice" and "pw" give "alice:pw" and the header
						// "Basic YWxpY2U6cHc=".
						String userCredentials = savedUsername + ":" + savedPassword;
						// NO_WRAP keeps Base64 from adding a line break, which would corrupt the
						// header value.
						String basicAuth = "Basic " + new String(Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP));
						request.addHeader("Authorization", basicAuth);
						// Asks the server to close the connection after each response instead of
						// keeping it open for reuse.
						request.addHeader("Connection", "close");

						Thread.dumpStack();
					}

				})
				.build();
		
		return restAdapter;
	}

	private UserManagement userManagementService;
	private ClickToCall clickToCallService;
	private DeviceProvisioning deviceProvisioningService;

	private UserManagement getUserService() {
		// Each service proxy is created once from the shared adapter; the first call to any of
		// these getters triggers the adapter build.
		if (userManagementService != null) {
			return userManagementService;
		}

		userManagementService = getRestAdapter().create(UserManagement.class);
		return userManagementService;
	}
	
	private ClickToCall getClickToCallService() {
		if (clickToCallService != null) {
			return clickToCallService;
		}

		clickToCallService = getRestAdapter().create(ClickToCall.class);
		return clickToCallService;
	}

	private DeviceProvisioning getDeviceService() {
		if (deviceProvisioningService != null) {
			return deviceProvisioningService;
		}

		deviceProvisioningService = getRestAdapter().create(
				DeviceProvisioning.class);
		return deviceProvisioningService;
	}

	public void setCredentials(PlatformConfig config, String user, String pass) {
		// Only stores the values; no network call is made and the cached adapter and services are
		// kept.
		savedUsername = user;
		savedPassword = pass;
		savedConfig = config;
	}

	@Override
	public boolean login(PlatformConfig config, String user, String pass) {
		boolean success;
		// Network access is not allowed here, so success just means a user was already loaded by
		// an earlier background call.
		if (onUiThread()) {
			success = mUser != null;
		} else {
			setCredentials(config, user, pass);
			success = updateUserAndMetadataFromPlatform();
		}

		return success;
	}

	@Override
	public boolean logout() {
		// Clears confidential preferences and the local tables; in-memory fields such as mUser and
		// the saved credentials are left as they are, and the result is always true.
		Preferences.removeConfidentialPrefs(mContext);
		getDB().resetDatabase();
		return true;
	}

	@Override
	public User getUser() {
		// FIXME-R We cannot do this on the UI thread to it's probably better to move it elsewhere.
		if (mUser == null && !onUiThread()) {
			// The lazy load needs all three saved values; on the main looper, or without them, the
			// cached mUser (possibly null) is returned.
			if (savedUsername != null && savedPassword != null
					&& savedConfig != null) {
				if (!updateUserAndMetadataFromPlatform()) {
					return null;
				}
			} else {
				return null;
			}
		}

		return mUser;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		// Make sure clientMetadata is initialised
		if (clientMetadata == null && !onUiThread()) {
			// getUser triggers the platform refresh that sets clientMetadata; on the main looper
			// the existing clientMetadata is used as is.
			getUser();
		}
		return clientMetadata.makeDeviceInfo();
	}

	@Override
	public boolean modifyDeviceInfo(DeviceInfo info) {
		Response modifyUserResponse;
		boolean success = false;

		if (!onUiThread()) {
			UserRequest userRequest = new UserRequest();
				// The cached metadata is changed before the request, so it keeps the new values
				// even if the platform rejects them.
				clientMetadata.fromDeviceInfo(info);
				userRequest.setClientMetadata(clientMetadata.toJson());

			modifyUserResponse = getUserService().modifyUser(savedUsername,
					userRequest);
			// Only HTTP 200 counts as success; on the main looper the method returns false without
			// contacting the platform.
			if (modifyUserResponse.getStatus() == 200) {
				success = true;
			}
		}
		return success;
	}
	
	@Override
	public void initialiseFeatureManager() {
		if (mUser != null) {
			FeatureManager fm = OVAFeatureManager.getFeatureManager(mContext);
			// The OVA3 user feature selects which feature set to initialise; with no loaded user
			// nothing happens.
			if(mUser.hasFeature(User.Feature.OVA3)) {
				OVAFeatureManager.initialiseToOVA3(mContext);
			} else {
				OVAFeatureManager.initialiseToOVA2(mContext);
			}
			// Turn off conference feature by default for ARC platform on all
			// versions of OVA.
			fm.setFeature("conference_feature", false);
		}

	}

	/**
	 * Should always be called from a background thread or service.
	 */
	private boolean updateUserAndMetadataFromPlatform() {
		UserResponse response;
		// A null body or any exception returns false before any field is touched, so the
		// previously loaded user and metadata stay in place.
		try {
			response = getUserService().getUser(savedUsername);
			if (response == null) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		// mUser must be assigned before getDevices below, because device classification reads the
		// user's presentation number.
		mUser = response.makeUser(savedUsername);
		clientMetadata = response.makeClientMetadata();
		provisionMetadata = response.makeProvisionMetadata();

		// If the user entity's sip username is null, then we can try and set
		// this based on the sip address of the SIP App device.
		if (mUser.getSipUsername() == null) {
			// getDevices refreshes the device table from the platform (this runs off the main
			// looper); the cursor is closed at once and only the database side effect is used.
			getDevices().close();
			// Every "sip:" occurrence is removed, e.g. "sip:app123@host" becomes "app123@host".
			mUser.setSipUsername(getDB().getSipUsernameDevice().replace(
					"sip:", ""));
		}
		
		// Null or empty presentation numbers are skipped so the existing preferences are kept;
		// otherwise "tel:" is stripped, e.g. "tel:+441234" is stored as "+441234".
		if(mUser.getPresentationNumber() != null && !mUser.getPresentationNumber().equals("")) {
			Preferences.setStringPreference(mContext, "callerId", 
					mUser.getPresentationNumber().replace("tel:", ""));
			Preferences.setStringPreference(mContext, "presentationNumber", 
					mUser.getPresentationNumber().replace("tel:", ""));
		}

		// set up the SIP password. ARC doesn't give it to us; we have to compute it
		// from the username and password.
		mUser.setSipPassword(ArcUtils.getHashedPassword(savedUsername, savedPassword));
		
		// The flag is a nullable Boolean; null is treated as false and removes the feature.
		if (clientMetadata.getFirstTimeSetupComplete() != null && clientMetadata.getFirstTimeSetupComplete()) {
			mUser.addFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
		}else{
			mUser.removeFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
		}
		
		// Save the conference controls
		conferenceControls = clientMetadata.getBridgeControls();
		// The row named "default_controls" is the single stored set: it is updated if present,
		// otherwise inserted.
		if (conferenceControls != null) {
			conferenceControls.controlSetName = "default_controls";
			if (getDB().getConferenceControls("default_controls") != null) {
				getDB().updateConferenceControls(conferenceControls,
						"default_controls");
			} else {
				getDB().insertConferenceControls(conferenceControls);
			}
		} else {
			// When the platform sends no controls, defaults are inserted only if there is no local
			// row; an existing local row is kept and the field stays null.
			if (getDB().getConferenceControls("default_controls") == null) {
				conferenceControls = new ConferenceControls();
				conferenceControls.makeDefaultBridgeControls(mContext);
				getDB().insertConferenceControls(conferenceControls);
			}
		}

		// update the bridge list in the database
		getDB().removeAllBridges();
		for (Bridge b : clientMetadata.getBridges()) {
			getDB().addBridge(b);

		}
		return true;
	}

	@Override
	public ConferenceControls getBridgeControls() {
		// Refreshes first when off the main looper; either way the answer comes from the stored
		// "default_controls" row.
		if (!onUiThread()) {
			updateUserAndMetadataFromPlatform();
		}

		return getDB().getConferenceControls("default_controls");
	}

	@Override
	public boolean modifyBridgeControls(ConferenceControls controls) {
		boolean success;

		// The local row is written regardless of thread, so on the main looper the change is
		// stored locally but the method reports false.
		if (getDB().getConferenceControls("default_controls") != null) {
			getDB().updateConferenceControls(controls, "default_controls");
		} else {
			getDB().insertConferenceControls(controls);
		}
		
		if (onUiThread()) {
			success = false;
		} else {
			clientMetadata.setBridgeControls(controls);
			success = sendClientMetadataToPlatform();
		}

		return success;
	}

	/**
	 * Should always be called from a background thread or service.
	 */
	private boolean sendClientMetadataToPlatform() {
		// Sends the whole metadata JSON, not just the changed part; any exception is swallowed and
		// only HTTP 200 yields true.
		UserRequest request = new UserRequest();
		boolean success = false;
		try {
			request.setClientMetadata(clientMetadata.toJson());
			Response response = getUserService().modifyUser(savedUsername,
					request);

			if (response.getStatus() == 200) {
				success = true;
			}
		} catch (Exception e) {
		}

		return success;
	}

	@Override
	public ObjectCursor<Alert> getAlerts() {
		// On the main looper only the cached alerts are returned.
		if (!onUiThread()) {
			getAlertsFromPlatform();
		}

		return getDB().getAllAlerts();
	}

	private void getAlertsFromPlatform() {
		try {
			// The table is emptied before the request is made, so a failed request leaves no
			// alerts stored locally.
			getDB().removeAllAlerts();

			List<NotificationAddress> notificationList = getUserService()
					.getAllNotificationAddresses(savedUsername);

			for (NotificationAddress n : notificationList) {
				getDB().addAlert(n.makeAlert());
			}
		} catch (Exception e) {

		}
	}

	@Override
	public boolean modifyAlert(Alert point) {
		Response response;
		NotificationAddress nA = new NotificationAddress();
		boolean success = false;

		if (!onUiThread()) {
			// The three alert features map one-to-one onto the notification flags sent to the
			// platform.
			nA.setIncludeAudio(point
					.hasFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT));
			nA.setSendOnVoicemail(point
					.hasFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL));
			nA.setSendOnTranscription(point
					.hasFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY));

			try {
				response = getUserService().modifyNotificationAddress(
						savedUsername, point.getAddress(), nA);
			} catch (Exception e) {
				return success;
			}
			// The alert list is re-fetched whatever the status, and success still requires HTTP
			// 200.
			getAlertsFromPlatform();
			if (response.getStatus() == 200) {
				success = true;
			}

		}
		return success;

	}

	@Override
	public boolean removeAlert(Alert point) {
		Response response;
		boolean success = false;

		if (!onUiThread()) {

			try {
				response = getUserService().removeNotificationAddress(
						savedUsername, point.getAddress());
			} catch (Exception e) {
				return success;
			}
			getAlertsFromPlatform();
			// Deletion reports success only for HTTP 204 (No Content).
			if (response.getStatus() == 204) {
				success = true;
			}

		}
		return success;
	}

	@Override
	public InsertResult insertAlert(Alert point) {
		final int ARC_MAX_ALERTS = 10;
		InsertResult result;
		
		// The limit of 10 is checked against the cached alerts before the thread check, so 10
		// cached alerts give LIMIT_EXCEEDED even on the main looper.
		if (getDB().getAllAlerts().getCountAndClose() >= ARC_MAX_ALERTS) {
			result = InsertResult.LIMIT_EXCEEDED;
		} else if (onUiThread()) {
			result = InsertResult.ERROR;
		} else {
			try {
				Response response = getUserService().addNotificationAddress(
						savedUsername, NotificationAddress.fromAlert(point));
				// Only a 201 triggers a refresh, but any response that does not throw is reported
				// as SUCCESS.
				if (response.getStatus() == 201) {
					getAlertsFromPlatform();
				}

				// We are always successful if we didn't raise an exception
				result = InsertResult.SUCCESS;
			} catch (RetrofitError r) {
				// A 409 conflict means the address already exists; other failures, including ones
				// with no response, become ERROR.
				if (r.getResponse() != null
						&& r.getResponse().getStatus() == 409) {
					result = InsertResult.DUPLICATE_DETECTED;
				} else {
					result = InsertResult.ERROR;
				}
			}

		}
		return result;

	}

	@Override
	public boolean beginVerification() {
		// There is no thread check or catch here, so a RetrofitError from the error handler
		// reaches the caller.
		Response response = getUserService().initiateVerification(savedUsername);
		return response.getStatus() == 200;
	}

	@Override
	public VerifyResult completeVerification(String passcode) {
		VerifyResult result;

		try {
			UserVerifyPINRequest pin = new UserVerifyPINRequest();
			pin.setVerifyPIN(passcode);
			Response response = getUserService().completeVerification(savedUsername,
					pin);
			// A status other than 200 that does not throw maps to ERROR.
			result = response.getStatus() == 200 ? VerifyResult.CORRECT_PIN
					: VerifyResult.ERROR;

		} catch (RetrofitError r) {
			if (r.getResponse() != null) {
				// The platform's error codes are mapped to distinct outcomes: 409 wrong PIN, 410
				// expired, 429 too many attempts.
				switch (r.getResponse().getStatus()) {
				case 409:
					result = VerifyResult.WRONG_PIN;
					break;
				case 410:
					result = VerifyResult.EXPIRED_PIN;
					break;
				case 429:
					result = VerifyResult.TOO_MANY_ATTEMPTS;
					break;
				default:
					result = VerifyResult.ERROR;
					break;
				}
			} else {
				result = VerifyResult.ERROR;
			}

		}

		return result;
	}

	@Override
	public ObjectCursor<Device> getDevices() {
		// Off the main looper the table is refreshed first; either way the cursor passes through
		// setDeviceWithSectionHeader before it is returned.
		if (!onUiThread()) {
			getDevicesFromPlatform();
		}
		ObjectCursor<Device> devices = getDB().getAllDevices();
		return setDeviceWithSectionHeader(devices);
	}

	/**
	 * Expects the cursor ordered by ascending priority, with public devices (PUBLIC_DEVICE_ORDER_PRIORITY) at the
	 * end. Records the priority of the last non-public device and returns the cursor still
	 * positioned on that device, not at the start.
	 */
	private ObjectCursor<Device> setDeviceWithSectionHeader(
			ObjectCursor<Device> devices) {

		// Skip back over the public devices (PUBLIC_DEVICE_ORDER_PRIORITY) to the last non-public one
		boolean found = devices.moveToLast();
		// Example: priorities [1, 2, 5, P, P], where P is the public priority, step back from the
		// last row to the 5, record 5 and leave the cursor there; an empty or all-public list
		// leaves found false and the stored value unchanged.
		while (found && devices.getObject().priority == Device.PUBLIC_DEVICE_ORDER_PRIORITY) {
			found = devices.moveToPrevious();
		}

		if (found) {
			this.setDevicePriorityToShowHeader(devices.getObject().priority);
		}
		return devices;
	}

	private void getDevicesFromPlatform() {
		// The list is fetched before the table is cleared, so a failed request keeps the previous
		// rows.
		try {
			List<com.bt.voiceapps.ova.arc.model.Device> devices = getDeviceService()
					.listDevices(savedUsername);
			getDB().removeAllDevices();

			for (com.bt.voiceapps.ova.arc.model.Device arcDevice : devices) {
				Device commonDevice = arcDevice.makeDevice();

				// These flags are nullable Booleans; null is treated as false, and enabled is only
				// copied when present.
				if (arcDevice.getFindable() != null && arcDevice.getFindable()) {
					commonDevice.addFeature(Device.Feature.FINDABLE);
				}

				if (arcDevice.getFoil() != null && arcDevice.getFoil()) {
					commonDevice.addFeature(Device.Feature.KEYGUARDED);
				}
				
				if(arcDevice.getEnabled() != null) {
					commonDevice.setEnabled(arcDevice.getEnabled());
				}

				// The checks run in order and the first match wins, e.g. a PUBLIC-type device gets
				// priority 6 even if its address contains "sip:app"; an address matching none
				// keeps the priority set by makeDevice.
				if (arcDevice.getType() != null
						&& arcDevice.getType() == DeviceType.PUBLIC) {
					commonDevice.addFeature(Device.Feature.DELETABLE);
					commonDevice.priority = 6;
				} else if (commonDevice.getAddress().contains("sip:app")) {
					commonDevice.priority = 1;
					commonDevice.setDescription("My Mobile App");
				} else if (commonDevice.getAddress().contains("sip:web")) {
					commonDevice.priority = 2;
					commonDevice.setDescription("My Web App");
				} else if (commonDevice.getAddress().contains("sip:ua")) {
					commonDevice.priority = 3;
					commonDevice.setDescription("My SIP phone");
				} else if (commonDevice.getAddress().contains("sip:desk")) {
					commonDevice.priority = 4;
					commonDevice.setDescription("My BT Desk Phone");
				} else if (mUser.getPresentationNumber() != null
						&& commonDevice.getAddress().contains(
						mUser.getPresentationNumber())) {
					commonDevice.priority = 5;
					commonDevice.setDescription("My Mobile");
				}

				getDB().addDevice(commonDevice);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public InsertResult addDevice(Device device) {
		InsertResult result;
		// Unlike insertAlert, the thread check comes before the limit check.
		if (onUiThread()) {
			result = InsertResult.ERROR;
		} else {
			com.bt.voiceapps.ova.arc.model.Device arcDevice = com.bt.voiceapps.ova.arc.model.Device
					.fromDevice(device);
			// Every device added from here is marked findable, whatever the incoming device says.
			arcDevice.setFindable(true);

			final int ARC_MAX_DEVICES = 10;
			// The limit of 10 counts all cached devices, including the SIP app devices as well as
			// public ones.
			if (getDB().getAllDevices().getCountAndClose() >= ARC_MAX_DEVICES) {
				result = InsertResult.LIMIT_EXCEEDED;
			} else {
				try {
					Response response = getDeviceService().addDevice(
							savedUsername, arcDevice);
					if (response.getStatus() == 201) {
						getDevicesFromPlatform();
					}
					result = InsertResult.SUCCESS;
				} catch (RetrofitError r) {
					if (r.getResponse() != null
							&& r.getResponse().getStatus() == 409) {
						result = InsertResult.DUPLICATE_DETECTED;
					} else {
						result = InsertResult.ERROR;
					}
				}
			}
		}

		return result;

	}

	@Override
	public boolean modifyDevice(String deviceId, Device device, Device.DeviceUpdateFlag updateFlag) {
		boolean success = false;
		if (!onUiThread()) {

			DeviceUpdate arcDevice = DeviceUpdate
					.fromDevice(device);
			// The device's address is used as the resource URI; URI.create throws
			// IllegalArgumentException for invalid syntax, and a RetrofitError from the update is
			// not caught here.
			URI deviceURI = URI.create(device.getAddress());
			Response modifyDeviceResponse = getDeviceService()
					.updateDevice(savedUsername, deviceURI, arcDevice);
			getDevicesFromPlatform();
			if (modifyDeviceResponse.getStatus() == 200) {
				success = true;
			}
		}

		return success;
	}
	
	@Override
	public boolean removeDevice(String deviceId) {
		boolean success = false;

		if (!onUiThread()) {
			// The id is parsed as the device's address URI.
			URI deviceURI = URI.create(deviceId);
			Response removeDeviceResponse = getDeviceService().removeDevice(
					savedUsername, deviceURI);
			getDevicesFromPlatform();
			// Only HTTP 204 counts as a successful delete; the local list is refreshed beforehand
			// regardless.
			if (removeDeviceResponse.getStatus() == 204) {
				success = true;
			}
		}
		return success;
	}

	@Override
	public ObjectCursor<Bridge> getBridges() {
		if (!onUiThread()) {
			// Bridges come from the full user refresh, not from a separate bridge call.
			updateUserAndMetadataFromPlatform();
		}
		return getDB().getBridges();
	}

	@Override
	public boolean modifyBridge(Bridge bridge) {
		boolean success;
		if (onUiThread()) {
			success = false;
		} else {
			// The local table is the source: it is changed first, then the full bridge list is
			// rebuilt from it and sent; the local change remains even when the send fails, until
			// the next refresh replaces it.
			getDB().modifyBridge(bridge);
			clientMetadata.setBridges(getDB().getBridges().makeList());
			success = sendClientMetadataToPlatform();
		}

		return success;
	}

	@Override
	public boolean removeBridge(Bridge bridge) {
		boolean success;
		if (onUiThread()) {
			success = false;
		} else {
			getDB().removeBridge(bridge);
			clientMetadata.setBridges(getDB().getBridges().makeList());
			success = sendClientMetadataToPlatform();
		}

		return success;
	}

	@Override
	public InsertResult addBridge(Bridge bridge) {
		InsertResult result;
		if (onUiThread()) {
			result = InsertResult.ERROR;
		} else {

			// A false result from the local insert is treated as a duplicate, and the platform is
			// not contacted.
			if (!getDB().addBridge(bridge)) {
				result = InsertResult.DUPLICATE_DETECTED;
			} else {
				clientMetadata.setBridges(getDB().getBridges().makeList());

				if (sendClientMetadataToPlatform()) {
					result = InsertResult.SUCCESS;
				} else {
					result = InsertResult.ERROR;
				}
			}
		}

		return result;
	}

	@Override
	public boolean setupCall(String sourceUri, String targetUri) {
		boolean success = false;
		ClickToCallRequest request = new ClickToCallRequest();
		ClickToCallResponse trackerResponse;
		
		// UI code is responsible for calling this function off the UI thread
		// (network access!), so we don't need to do it here.
		
		// Strip the tel: prefix from both numbers.
		request.setSourceNumber(sourceUri.replace("tel:", ""));
		// The "tel:" prefix is stripped from both numbers, e.g. "tel:+44123" is sent as "+44123".
		request.setTargetNumber(targetUri.replace("tel:", ""));

		try {
			// Make the click to call request
			trackerResponse = getClickToCallService().initiate(savedUsername, request);
			// A non-null tracker id is the only sign of success; a RetrofitError leaves the result
			// false.
			if(trackerResponse.getTrackerId() != null) {
				success = true;
			}
		} catch (RetrofitError r) {
			// TODO-R Catch retrofit errors and display appropriate message
		}
		return success;
	}

	@Override
	public void closeDatabase() {
		getDB().close();
	}

	private void getMessagesFromPlatform() {
		ObjectCursor<Message> oldPendingMessages = getDB().getOldestPendingMessages();
		long lastUpdateTimestamp;

		// Pending messages decide the window: with any pending, fetch from the oldest one's time
		// minus one minute, e.g. 1,000,000 ms becomes 940,000; otherwise from the last refresh
		// time, which is 0 on first run.
		if (oldPendingMessages.getCount() != 0) {
			// There is at least one pending message
			oldPendingMessages.moveToFirst();

			// Subtract a bit of time to guard against missing
			// transcriptions because of local clock skews.
			Message oldestPendingMessage = oldPendingMessages.getObject();
			lastUpdateTimestamp = oldestPendingMessage.getTimestamp() - ONE_MINUTE;
		} else {
			// All messages has been transcribed, update from last refresh time
			lastUpdateTimestamp = Preferences.getLongPreference(mContext, 
					"pref_messages_last_refresh_time", 0);
		}
		// Closed before paging, since only the timestamp was needed.
		oldPendingMessages.close();

		FormattedDate lastUpdate = new FormattedDate(lastUpdateTimestamp);
		
		
		Integer pageIndex = 0;
		// Pages are requested from index 0 upward while the platform reports a next link; any
		// exception stops paging.
		do {
			Page<Voicemail> vmPage;

			try {
				vmPage = getUserService().getVoicemails(savedUsername, null,
						pageIndex, lastUpdate);

				for (Voicemail vm : vmPage.getContent()) {
					Message m = vm.makeMessage();

					// A negative last-update value is taken as "not stored yet", so the message is
					// inserted; otherwise the stored row is updated.
					if(getDB().getLastMessageUpdate(m) < 0) { 
						getDB().insertMessage(m);
					} else {
						getDB().modifyMessage(m);
					}
				}

				if (vmPage.getNextLink() != null) {
					pageIndex++;
				} else {
					pageIndex = null; // we're done
				}

			} catch (Exception e) {
				pageIndex = null; // give up
			}
		} while (pageIndex != null);
		
		// Set to the current time even if paging stopped on an exception, so the next run with no
		// pending messages starts from now.
		Preferences.setLongPreference(mContext, "pref_messages_last_refresh_time", 
				System.currentTimeMillis());
	}

	@Override
	public ObjectCursor<Message> getMessages(String searchTerm) {
		// On the main looper only the local search result is returned.
		if (!onUiThread()) {
			getMessagesFromPlatform();
		}
		
		return getDB().getMessage(searchTerm);
	}

	@Override
	public ObjectCursor<Message> getUnreadMessages() {
		// Just ask the local database, to avoid an API call
		return getDB().getUnreadMessages();
	}

	@Override
	public void putMedia(String path, byte[] content) {
	}

	@Override
	public File getMedia(String path) {
		File mediaFile;
		if (onUiThread()) {
			// Don't call the API on the UI thread
			mediaFile = null;
		} else {
			// Check if we have a copy of the file
			File sdDir = Environment.getExternalStorageDirectory();
			File zalberaDir = new File(sdDir, "bt");
			zalberaDir.mkdirs();
			mediaFile = new File(zalberaDir, path + ".mp3");
	
			try {
				if (!mediaFile.exists() || mediaFile.length() == 0) {
					Response audioResponse = getUserService().getMedia(path,
							"audio/mpeg");
	
					// Requires <uses-permission
					// android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
					// in OVAManifest file
					InputStream is = audioResponse.getBody().in();
					FileOutputStream fos = null;
					boolean complete = false;
					try {
					fos = new FileOutputStream(mediaFile);
	
					// Streams the body in 2048-byte chunks until read returns -1.
					byte[] buffer = new byte[2048];
					while (true) {
						int bytesRead = is.read(buffer);
						if (bytesRead == -1) {
							break;
						}
	
						fos.write(buffer, 0, bytesRead);
					}
	
					complete = true;
					} finally {
						if (fos != null) {
							fos.close();
						}
						is.close();
						// complete is only set after the full copy, so a failure mid-stream
						// deletes the partial file; otherwise its non-zero length would make the
						// next call serve it as cached.
						if (!complete) {
							mediaFile.delete();
						}
					}
				}
				
				// LRU cache! If the file exists, it will have been updated to the
				// current time. This approximates Least Recently Used behaviour!
				mediaFile.setLastModified(System.currentTimeMillis());
				
				// Clean up the cache if required.
				long maxSize = Preferences.getIntegerPreference(mContext, "audio_file_cache", 50) * 1000000;
				// A negative limit disables trimming altogether.
				if(maxSize >= 0) {
					if (maxSize == 0) {
						// If the limit is set to 0 (Unlimited), then use
						// current file size as limit.
						maxSize = mediaFile.length();
					}
					
					long dirSize = Long.MAX_VALUE, newSize;
					// The loop also stops once a pass fails to shrink the folder, e.g. when only
					// the current file is left, so it cannot spin forever; with limit 0 and a 3 MB
					// current file, older files are removed until the folder is at most 3 MB.
					while((newSize = getTotalDirSize(zalberaDir)) > maxSize && newSize < dirSize) {
						dirSize = newSize;
						// Clean up the oldest file, unless this *is* it
						removeOldestFileExcept(zalberaDir, mediaFile);
					}
				}
			} catch (Exception e) {
				mediaFile = null;
			}
		}

		return mediaFile;
	}

	/**
	 * Picks the entry with the smallest last-modified time other than the kept file; on ties the
	 * first one listed wins, and an empty folder removes nothing.
	 */
	private void removeOldestFileExcept(File dir, File keepThisFile) {
		// Remove the oldest file in this directory, unless it's the specified file.
		long oldest = Long.MAX_VALUE;
		File oldestFile = null;
		for(File file : dir.listFiles()) {
			if(!file.equals(keepThisFile) && file.lastModified() < oldest) {
				// Found an older file
				oldest = file.lastModified();
				oldestFile = file;
			}
		}
		
		// If we found an older file to remove, remove it now
		if(oldestFile != null) {
			Log.d("BTVoiceApps", "*** Removing oldest file: " + oldestFile.getName());
			try {
				oldestFile.delete();
			} catch (Exception e) {
				Log.e("BTVoiceApps", "Could not clean up audio cache file: " + oldestFile.getName());
			}
		}
	}

	private long getTotalDirSize(File dir) {
		long sum = 0;
		// listFiles returns null when the folder cannot be listed, which gives a total of 0.
		File[] files = dir.listFiles();
		if(files != null) {
			for(int i=0; i < files.length; i++) {
				sum += files[i].length();
			}
		}
		
		return(sum);
	}

	@Override
	public void removeMedia(String path) {
	}

	@Override
	public void removeAllMedia() {
	}

	@Override
	public ObjectCursor<CallLog> getAllCallLogs(boolean performInAsync) {
		// retrieve from the network (in async) only if the Platform is OVA2
		if (mUser.hasFeature(User.Feature.OVA2) && !onUiThread() && performInAsync) {
			getCallLogsFromPlatform();
		}

		// The search term comes from a preference, so the recents screen's current filter also
		// applies here.
		String searchTerm = Preferences.getStringPreference(mContext, "preference_temp_recents_search_value", null);
		
		return getDB().getCallLogs(searchTerm);
	}

	private void getCallLogsFromPlatform() {
		// Starts from the last refresh time, 0 on the first run; unlike messages, each returned
		// call is inserted without checking whether it is already stored.
		FormattedDate lastUpdate = new FormattedDate(
				Preferences.getLongPreference(mContext,
						"pref_call_logs_last_refresh_time", 0));

		int callLogs = 0;
		Integer pageIndex = 0;
		// Paging works as in getMessagesFromPlatform: follow next links from page 0 and stop on
		// the last page or on any exception.
		do {
			Page<Call> callPage;
			try {
				callPage = getUserService().getCalls(savedUsername, null,
						pageIndex, lastUpdate);
				for (Call c : callPage.getContent()) {
					callLogs++;
					getDB().insertCallLog(c.makeCallLog(mContext));
				}

				if (callPage.getNextLink() != null) {
					pageIndex++;
				} else {
					pageIndex = null;
				}
			} catch (Exception e) {
				// TODO-R Handle the retrofit error correctly
				pageIndex = null;
			}
		} while (pageIndex != null);

		// Only update the last refresh time if we got at least one call log
		// back.
		if (callLogs > 0) {
			Preferences.setLongPreference(mContext,
					"pref_call_logs_last_refresh_time", System.currentTimeMillis());
		}
	}

	@Override
	public ObjectCursor<CallLog> getMissedCallLogs(boolean performInAsync) {
		// retrieve from the network (in async) only if the Platform is OVA2
		if (mUser.hasFeature(User.Feature.OVA2) && !onUiThread() && performInAsync) {
			getCallLogsFromPlatform();
		}

		String searchTerm = Preferences.getStringPreference(mContext, "preference_temp_recents_search_value", null);
		return getDB().getMissedCallLogs(searchTerm);
	}

	/**
	 * Synchronized so concurrent first callers share one DBAdapter instead of each creating their
	 * own.
	 */
	private synchronized DBAdapter getDB() {
		// Create this if required, making sure to never return null.
		if (mDB == null) {
			mDB = new DBAdapter(mContext);
		}
		return mDB;
	}

	@Override
	public boolean modifyMessageStatus(Message message) {
		boolean success = false;
		Response response = null;

		// On the main looper it only logs and returns false.
		if (onUiThread()) {
			Log.d("BTVoiceApps", "Was on UI thread");
		} else {
			try {
				Voicemail vm = new Voicemail();
				vm.setReadStatus(true);

				// The platform id is parsed with Long.valueOf; a non-numeric id throws
				// NumberFormatException, which the catch turns into false.
				response = getUserService().modifyVoicemail(savedUsername, Long.valueOf(message.getPlatformId()), vm);
				// The local row is marked READ whenever the request returns without throwing, even
				// if the status is not 200.
				message.setStatus(Message.Status.READ);
				getDB().modifyMessage(message);
			} catch (Exception e) {
				// Don't do anything yet
			}
			success = (response == null || response.getStatus() != 200) ? false : true;
		}

		return success;
	}
	
	@Override
	public boolean removeMessage(Message message) {
		boolean success = false;
		Response response = null;
		
		if (!onUiThread()) {
			try {
				// The voicemail is fetched first so the delete uses the id the platform reports
				// for it.
				Voicemail vm = getUserService().getVoicemail(savedUsername, Long.valueOf(message.getPlatformId()));
				response = getUserService().removeVoicemail(savedUsername, vm.getId());
				getDB().removeMessage(message);
			} catch (Exception e) {
				// Catch Retrofit errors here
			}
			
			// Voicemail deletion expects HTTP 200, unlike device and alert deletions, which expect
			// 204.
			if(response != null && response.getStatus() == 200) {
				success = true;
			}
		}
		return success;
	}
	
	public boolean onUiThread() {
		// A background thread without a looper gets null here, which counts as not on the UI
		// thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Override
	public boolean getBooleanSetting(VoicePlatformSetting setting) {
		boolean result;
		
		// Settings are read from a fresh refresh when off the main looper, or from the cached user
		// otherwise; unknown settings give false.
		if (!onUiThread()) {
			updateUserAndMetadataFromPlatform();
		}
		
		switch(setting) {
		case FIND_ME_FOLLOW_ME:
			result = mUser.hasFeature(User.Feature.FIND_ME_FOLLOW_ME); 
			break;
		case TRANSCRIPTION_ENABLED:
			result = mUser.hasFeature(User.Feature.TRANSCRIPTIONS_ENABLED);
			break;
		case FIRST_TIME_SETUP_COMPLETE:
			result = mUser.hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
	public InsertResult setBooleanSetting(VoicePlatformSetting setting, Boolean newValue) {
		InsertResult result;
		if (!onUiThread()) {
			updateUserAndMetadataFromPlatform();

			try {
				UserRequest userRequest = new UserRequest();
				switch(setting) {
				case FIND_ME_FOLLOW_ME:
					mUser.setFeature(User.Feature.FIND_ME_FOLLOW_ME, newValue);
					// The second value is the negation of the feature, e.g. enabling
					// find-me-follow-me sends false.
					voicemailConfig = new VoicemailConfig(null, !mUser.hasFeature(User.Feature.FIND_ME_FOLLOW_ME));
					
					userRequest.setVoicemailConfig(voicemailConfig);
					break;
				case TRANSCRIPTION_ENABLED:
					// In every case mUser is changed before the request, so the local value stays
					// even if the platform rejects it, until the next refresh.
					mUser.setFeature(User.Feature.TRANSCRIPTIONS_ENABLED, newValue);
					TranscriptionConfigRequest transcriptionConfig = new TranscriptionConfigRequest(mUser.hasFeature(User.Feature.TRANSCRIPTIONS_ENABLED));
					
					userRequest.setTranscriptionConfigRequest(transcriptionConfig);
					break;
				case FIRST_TIME_SETUP_COMPLETE:
					mUser.setFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE, newValue);
					clientMetadata.setFirstTimeSetupComplete(newValue);
					userRequest.setClientMetadata(clientMetadata.toJson());
				}
				
				// Only HTTP 200 gives SUCCESS; any exception, another status, or a call on the
				// main looper falls through to ERROR.
				Response modifyUserResponse  = getUserService().modifyUser(savedUsername, userRequest);
				if(modifyUserResponse.getStatus() == 200) {
					return InsertResult.SUCCESS;
				}
			} catch (Exception e) {}
		} 

		result = InsertResult.ERROR;
		return result;
	}

	@Override
	public String getStringSetting(VoicePlatformSetting setting) {
		String result;
		if (!onUiThread()) {
			updateUserAndMetadataFromPlatform();
		}
		
		switch(setting) {
		case VOICEMAIL_PIN:
			// The PIN comes from the user; support email and customer name come from
			// provisionMetadata, which needs a prior refresh.
			result = mUser.getVoicemailPin();
			break;
		case SUPPORT_EMAIL_ADDRESS:
			result = provisionMetadata.getSupportEmail();
			break;
		case CUSTOMER_NAME:
			result = provisionMetadata.getCustomer();
			break;
		default:
			result = null;
			break;
		}
		
		return result;
	}

	@Override
	public InsertResult setStringSetting(
			VoicePlatformSetting setting, String newValue) {
		// Stays null for unsupported settings and for a non-200 response that does not throw; only
		// a RetrofitError sets ERROR.
		InsertResult result = null;
		if (!onUiThread()) {
			updateUserAndMetadataFromPlatform();
			
			switch(setting) {
			case VOICEMAIL_PIN:
				try {
					mUser.setVoicemailPin(newValue);
					
					UserRequest userRequest = new UserRequest();
					// Only the PIN is set; the second value is left null here.
					voicemailConfig = new VoicemailConfig(mUser.getVoicemailPin(), null);
					userRequest.setVoicemailConfig(voicemailConfig);
					
					Response modifyUserResponse  = getUserService().modifyUser(savedUsername, userRequest);
					if(modifyUserResponse.getStatus() == 200) {
						result = InsertResult.SUCCESS;
					}
				} catch (RetrofitError e) {
					// Update failed.
					result = InsertResult.ERROR;
				}
				break;
			default:
				break; // do nothing
			}
		} else {
			result = InsertResult.ERROR;
		}
		
		return result;
	}

	@Override
	public boolean resetSettings() {
		boolean success;
		
		if (onUiThread()) {
			success = false;
		} else {
			success = false;
			try {
				
				// This section resets the devices.
				// We don't bother to check the contents of the return object (response), 
				// just assume the whole process works well here.
				ObjectCursor<Device> mDevices = getDevices();
				for (int i = 0; i < mDevices.getCount(); i++) {
					mDevices.moveToPosition(i);
					Device mDevice = mDevices.getObject();
					// Only DELETABLE devices, the public ones, are removed; SIP devices remain.
					if (mDevice.hasFeature(Device.Feature.DELETABLE)) {
						// This is a public device (not SIP). We need to delete it.
						URI uri = new URI(mDevice.getAddress());
						@SuppressWarnings("unused")
						Response response = getDeviceService().removeDevice(savedUsername, uri);
					}
				}
				mDevices.close();
				// all "DELETABLE" (public) devices have been removed
				// Remove them from the local db, but leave the SIP devices in there.
				getDevicesFromPlatform();
				
				// Reset the cached recent calls filter
				Preferences.setStringPreference(mContext,
						"pref_recents_filter", "2");
				
				// 3g disable
				Preferences.setBooleanPreference(mContext, "pref_sip_3G", false);

				//  This section removes all the bridges.
				// We don't bother to check the contents of the return object (response), 
				// just assume the whole process works well here.
				ObjectCursor<Bridge> mBridges = getBridges();
				for (int i = 0; i < mBridges.getCount(); i++) {
					mBridges.moveToPosition(i);
					Bridge mBridge = mBridges.getObject();
					// Each removeBridge rewrites the local table and sends the whole remaining
					// bridge list to the platform.
					removeBridge(mBridge);
				}
				mBridges.close();
				// call getBridges again (not the content) to refresh the local cached db
				getBridges().close();

				// Now we remove all alerts
				// We don't bother to check the contents of the return object (response), 
				// just assume the whole process works well here.
				ObjectCursor<Alert> mAlerts = getAlerts();
				for (int i = 0; i < mAlerts.getCount(); i++) {
					mAlerts.moveToPosition(i);
					Alert mAlert = mAlerts.getObject();
					removeAlert(mAlert);
				}
				mAlerts.close();
				// call getAlerts again (not the content) to refresh the local cached db
				getAlerts().close();
				
				Preferences.setBooleanPreference(mContext,
						"preference_first_company_defaults_run", true);
				
				// Now we reset the bridging controls
				ConferenceControls mControls = new ConferenceControls();
				mControls.makeDefaultBridgeControls(mContext);
				// Overwrites the stored "default_controls" row with freshly built defaults.
				getDB().updateConferenceControls(mControls, "default_controls");
				
				//set the property to store the setting we've just changed.
				Preferences.setStringPreference(mContext, "pref_call_using",
						mContext.getString(R.string.call_directly));

				Preferences.setStringPreference(mContext, "pref_call_using_label",
						mContext.getString(R.string.call_directly));
				
				// Voicemail settings are reset only for users without the OVA3 feature.
				if(!mUser.hasFeature(User.Feature.OVA3)) {
					// Reset the VM Notification settings to false
					voicemailConfig = new VoicemailConfig(null, true);
					UserRequest userRequest = new UserRequest();
					userRequest.setVoicemailConfig(voicemailConfig);
					getUserService().modifyUser(savedUsername, userRequest);
					
					// Store this setting locally
					Preferences.setBooleanPreference(mContext,
							"pref_notifications", false);
					
					// Also store the transcription in preferences
					Preferences.setBooleanPreference(mContext,
							"pref_voicemail_transcription", true);

					// and reset the voicemail pin to the default value
					setStringSetting(VoicePlatformSetting.VOICEMAIL_PIN, getDefaultVoicemailPIN());
					Preferences.setStringPreference(mContext, "pref_voicemail_pin", "");
				}
				
				// we have made it this far without raising exceptions, assume success
				success = true;

			} catch (Exception e) {
				// Catch Retrofit errors here
				success = false;
			}
		}
		
		return success;
	}

	@Override
	public InsertResult pushUserDetailsChanges() {

		// Sends only first name, last name and email from the cached user; there is no thread
		// check here.
		UserRequest userRequest = new UserRequest();
		userRequest.setFirstname(mUser.getFirstname());
		userRequest.setLastname(mUser.getLastname());
		userRequest.setEmail(mUser.getEmail());
		
		try {
			Response modifyUserResponse  = getUserService().modifyUser(savedUsername, userRequest);
			if(modifyUserResponse.getStatus()==200){
				return InsertResult.SUCCESS;
			}
		} catch (RetrofitError e) {
			// Update failed.
			return InsertResult.ERROR;
		}
		
		return InsertResult.ERROR;

	}

	@Override
	public String getDefaultVoicemailPIN() {
		return DEFAULT_VOICEMAIL_PIN;
	}

	@Override
	public String getDefaultVoicemailUpdateText() {
		return mContext.getString(R.string.update_voicemail_pin_message_arc);
	}

	@Override
	public String getFirstTimeSetupDefaultVoicemailUpdateText() {
		return mContext.getString(R.string.dialog_2_9_message_arc);
	}

	@Override
	public void updateCallLogContactName(long id, String name) {
		getDB().updateCallLogContactName(id, name);
	}

	@Override
	public boolean insertLocalCallLog(CallLog cl) {
		// A local-only insert that never contacts the platform and always reports true.
		getDB().insertCallLog(cl);
		return true;
	}
	
	@Override
	public boolean specificTableReset() {
		// Delegates to the database's minimal reset and always reports true.
		getDB().minimalDatabaseReset();
		return true;
	}
}
