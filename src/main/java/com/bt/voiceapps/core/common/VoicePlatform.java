package com.bt.voiceapps.core.common;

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

/**
 * Interface representing a VoicePlatform from which data should be gathered.
 */
public interface VoicePlatform {

    /**
     * Login. This must be called before any data can be accessed. Returns true
     * for a successful login.
     *
     * @param platformConfig a PlatformConfig object
     * @param username       The guid or user name.
     * @param password       The password for the user.
     * @return The success or failure of the login attempt.
     */
    boolean login(PlatformConfig platformConfig, String username, String password);

    /**
     * Logout. Inverse of login.
     *
     * @return The success or failure of the logout attempt.
     */
    boolean logout();

    /**
     * Get a BT Voice user.
     *
     * @return A user instance
     */
    User getUser();

    /**
     * Push current user details to the server.
     *
     * @return result
     */
    InsertResult pushUserDetailsChanges();

    /**
     * Get the report of all messages.
     *
     * @return cursor with all messages
     */
    ObjectCursor<Message> getMessages(final String conversationId);

    /**
     * Get unread messages
     *
     * @return cursor with unread messages
     */
    ObjectCursor<Message> getUnreadMessages();

    /**
     * Get the report of all call logs.
     *
     * @param triggerServerSync To enable force synchronization from server
     * @return cursor of all the calls
     */
    ObjectCursor<CallLog> getAllCallLogs(boolean triggerServerSync);

    /**
     * Get the report of missed calls.
     *
     * @param triggered_from_server from server
     * @return a list of missed calls
     */
    ObjectCursor<CallLog> getMissedCallLogs(boolean triggered_from_server);

    /**
     * Save local device call log.
     *
     * @param callLog call log object
     */
    boolean insertLocalCallLog(CallLog callLog);

    /**
     * Check for existence of media.
     *
     * @param mediaID The identifier used to obtain the media.
     * @return The media file. May be null.
     */
    File getMedia(String mediaID);

    /**
     * Store media.
     *
     * @param mediaID     The identifier to store the media against.
     * @param imageData A byte array of a picture to store against the mediaId. Previous
     *                  versions are overwritten.
     */
    void putMedia(String mediaID, byte[] imageData);

    /**
     * Remove the media.
     *
     * @param mediaID The identifier against the image.
     */
    void removeMedia(String mediaID);

    /**
     * Remove all the media.
     */
    void removeAllMedia();

    /**
     * Updates the custom title of a phone book record
     *
     * @param phoneNumberId CallLog identifier
     * @param customTitle   Custom title
     */
    void updateCallLogContactName(long phoneNumberId, String customTitle);

    /**
     * Removes message from message store
     *
     * @return true/false
     */
    boolean removeMessage(Message message);

    /**
     * Modify message Status
     *
     * @param message the message to modify
     * @return true/false
     */
    boolean modifyMessageStatus(Message message);

    /**
     * Returns list of Device alerts from message store
     *
     * @return Cursor object of alerts
     */
    ObjectCursor<Alert> getAlerts();

    /**
     * Insert a device alert
     *
     * @param alert Alert object
     * @return the insert result
     */
    InsertResult insertAlert(final Alert alert);

    /**
     * Modify an alert
     *
     * @param alert modified alert
     * @return bool
     */
    boolean modifyAlert(Alert alert);

    /**
     * Removes an alert from store
     *
     * @param alert alert to remove
     * @return bool
     */
    boolean removeAlert(final Alert alert);

    /**
     * Closes database
     */
    void closeDatabase();

    /**
     * Returns list of devices from message store
     *
     * @return cursor of devices
     */
    ObjectCursor<Device> getDevices();

    /**
     * Updates a device details
     *
     * @param id                 the id of device record to update
     * @param device             record to update
     * @param devUpdateEvent     device update event type
     * @return true/false
     */
    boolean modifyDevice(String id, final Device device,
            final Device.DeviceUpdateFlag devUpdateEvent);

    /**
     * Removes a device
     *
     * @return true/false
     */
    boolean removeDevice(final String deviceMac);

    /**
     * Updates device info details
     *
     * @return true/false
     */
    boolean modifyDeviceInfo(final DeviceInfo deviceInfoToUpdate);

    /**
     * Get DeviceInfo object
     *
     * @return DeviceInfo object
     */
    DeviceInfo getDeviceInfo();

    /**
     * Inserts a new device
     *
     * @param newDevice new device to insert
     * @return the insert result
     */
    InsertResult addDevice(final Device newDevice);

    /**
     * Sets the highest device priority according to which device header
     * will be displayed across all Activity views
     */
    void setDevicePriorityToShowHeader(int deviceHeaderPriority);

    /**
     * Get the device priority from which header will be shown
     *
     * @return the device header priority
     */
    int getDevicePriorityToShowHeader();

    /**
     * Returns the conference controls
     *
     * @return ConferenceControls the control object
     */
    ConferenceControls getBridgeControls();

    /**
     * Modifies the conference controls
     */
    boolean modifyBridgeControls(final ConferenceControls data);

    /**
     * Returns a list of conferences
     *
     * @return cursor list of conferences
     */
    ObjectCursor<Bridge> getBridges();

    /**
     * Inserts a new conference
     *
     * @param data Conference data
     * @return the insert result
     */
    InsertResult addBridge(final Bridge data);

    /**
     * Modifies conference details
     *
     * @param data Conference object which is to be updated
     * @return true or false
     */
    boolean modifyBridge(final Bridge data);

    /**
     * Deletes a conference
     *
     * @param data the conference to removed
     * @return true/false
     */
    boolean removeBridge(final Bridge data);

    /**
     * Performs any specific reset for current table values
     *
     * @return boolean true/false
     */
    boolean specificTableReset();

    /**
     * Returns the value of a string setting.
     *
     * @return the setting value
     */
    String getStringSetting(VoicePlatformSetting supportEmailAddress);

    /**
     * Initialise the feature manager
     */
    void initialiseFeatureManager();

    /**
     * Returns the value of a boolean setting.
     */
    boolean getBooleanSetting(VoicePlatformSetting setting);

    /**
     * Stores the value of a boolean setting.
     */
    InsertResult setBooleanSetting(VoicePlatformSetting setting, Boolean value);

    /**
     * Stores the value of a string setting.
     */
    InsertResult setStringSetting(VoicePlatformSetting setting, String value);

    /**
     * Reset all the settings. Can be used when we get an update from the server and
     * need to clear the table contents before re-adding them.
     */
    boolean resetSettings();

    /**
     * The default update TYPE text contains a platform end point
     */
    String getDefaultVoicemailUpdateText();

    /**
     * The default update TYPE text contains a platform end point
     */
    String getFirstTimeSetupDefaultVoicemailUpdateText();

    /**
     * Returns the default voicemail pin
     */
    String getDefaultVoicemailPIN();

    /**
     * Sets up a call to the given number.
     */
    boolean setupCall(String phoneNumber, String contactName);


    /**
     * begin verification process
     */
    boolean beginVerification();


    /**
     * complete verification process
     */
    VerifyResult completeVerification(String password);


}
