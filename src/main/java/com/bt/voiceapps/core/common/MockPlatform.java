/*
 * Implements VoicePlatform with fixed answers instead of real work. Most queries and cursor
 * getters return null, most modify and remove calls return false, and media, database and
 * feature-manager calls do nothing. Some calls return success: setBooleanSetting and addDevice
 * return InsertResult.SUCCESS, and completeVerification returns CORRECT_PIN. Nothing passed in is
 * stored, except devicePriorityToShowHeader, the one field that a setter changes and a getter
 * reads back. The Context passed in is kept but none of the methods shown reads it.
 */
package com.bt.voiceapps.core.common;

import android.content.Context;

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

import java.io.File;

public class MockPlatform implements VoicePlatform {

	private Context mContext;
	/**
	 * Starts at 0 and changes only through setDevicePriorityToShowHeader.
	 */
	private int devicePriorityToShowHeader = 0;

	public MockPlatform(Context context) {
		mContext = context;
	}

	public int getDevicePriorityToShowHeader() {
		return devicePriorityToShowHeader;
	}

	public void setDevicePriorityToShowHeader(int value) {
		this.devicePriorityToShowHeader = value;
	}

	/**
	 * Login always fails, whatever the config and credentials, and no User is set up, so getUser
	 * returns null.
	 */
	public boolean login(PlatformConfig env, String emailAddress, String password) {
		return false;
	}

	public boolean logout() {
		return false;
	}

	public User getUser() {
		return null;
	}
	
	public DeviceInfo getDeviceInfo() {
		return null;
	}
	
	public boolean modifyDeviceInfo(DeviceInfo device) {
		return false;
	}
	
	@Override
	public void initialiseFeatureManager() {
	}

    @Override
    public boolean getBooleanSetting(VoicePlatformSetting key) {
        return false;
    }

    /**
     * Reports SUCCESS but keeps nothing, so getBooleanSetting still returns false afterwards.
     */
    public InsertResult setBooleanSetting(VoicePlatformSetting key, Boolean value) {
        return InsertResult.SUCCESS;
    }

    @Override
    public String getStringSetting(VoicePlatformSetting key) {
        return null;
    }

    /**
     * Returns null rather than an InsertResult, unlike setBooleanSetting.
     */
    public InsertResult setStringSetting(VoicePlatformSetting key, String value) {
        return null;
    }

	@Override
	public ConferenceControls getBridgeControls() {

		// A new default ConferenceControls is returned on each call, and modifyBridgeControls does
		// not change it.
		ConferenceControls controls = new ConferenceControls();
		
		return controls;
	}

	@Override
	public boolean modifyBridgeControls(ConferenceControls control) {
	
		return false;
	}
	
	public ObjectCursor<Alert> getAlerts() {
		return null;
	}

	public boolean modifyAlert(Alert point) {
		return false;
	}

	public boolean removeAlert(Alert point) {
		return false;
	}

	public InsertResult insertAlert(Alert point) {
		return null;
	}
	
	public boolean beginVerification() {
		return false;
	}
	
	/**
	 * Returns CORRECT_PIN for any code, including null, and needs no beginVerification call first.
	 */
	public VerifyResult completeVerification(String verificationCode) {
		return VerifyResult.CORRECT_PIN;
	}

	public ObjectCursor<Device> getDevices() {
		return null;
	}

	/**
	 * Reports SUCCESS, but getDevices still returns null afterwards.
	 */
	public InsertResult addDevice(Device device) {
		return InsertResult.SUCCESS;
	}

	public boolean modifyDevice(String oldNumber, Device newValues, Device.DeviceUpdateFlag updateFlag) {
		return false;
	}

	public boolean removeDevice(String phoneNumber) {
		return false;
	}

	public ObjectCursor<Bridge> getBridges() {
		return null;
	}

	public boolean modifyBridge(Bridge bridge) {
		return false;	
	}

	public boolean removeBridge(Bridge bridge) {
		return false;	
	}

	public InsertResult addBridge(Bridge bridge) {
		return null;
	}

	public void putMedia(String fileName, byte[] fileContent) {
	}

	public File getMedia(String fileName) {
		return null;
	}

	public void removeMedia(String fileName) {
	}
	
	public void removeAllMedia() {
	}
	
	/**
	 * Both call log getters return null, not a cursor, whatever performInAsync is.
	 */
	public ObjectCursor<CallLog> getAllCallLogs(boolean performInAsync) {
		return null;
	}

	public ObjectCursor<CallLog> getMissedCallLogs(boolean performInAsync) {
		return null;
	}
	
	public boolean modifyMessageStatus(Message message) {
		return false;
	}

	public boolean removeMessage(Message message) {
		return false;
	}

	public boolean setupCall(String sourceUri, String targetUri) {
		return false;
	}

	public void closeDatabase() {
	}

	public ObjectCursor<Message> getMessages(String senderId) {
		return null;
	}

	public ObjectCursor<Message> getUnreadMessages() {
		return null;
	}

	@Override
	public boolean resetSettings() {
		return false;
	}

	
	@Override
	public InsertResult pushUserDetailsChanges() {
		return null;
	}

	@Override
	public String getDefaultVoicemailPIN() {
		return null;
	}
	
	@Override
	public String getDefaultVoicemailUpdateText() {
		return null;
	}
	
	@Override
	public String getFirstTimeSetupDefaultVoicemailUpdateText() {
		return null;
	}
	
	public void updateCallLogContactName(long id,String name){
		
	}

	@Override
	public boolean insertLocalCallLog(CallLog callLog) {
		return false;
	}

	@Override
	public boolean specificTableReset() {
		return false;
	}
}
