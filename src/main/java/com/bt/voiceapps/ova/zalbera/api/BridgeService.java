/*
 * Reads and writes a user's conference bridge settings as JSON files stored under a per-user media
 * path on the platform's REST endpoint, and shows the related dialogs. It handles two files: a
 * flat controls object, and a list of bridge devices wrapped under one key. A write replaces a
 * file by sending DELETE and then POST to the same URL, and a 404 from the DELETE means there is
 * nothing to remove, so the POST still runs. A read sends a GET and parses the body only on a
 * 200–206 status. The two controls-update methods run on an AsyncTask and report through logs, a
 * progress dialog and a toast, while the others block and return a status pair, a flag, an object
 * or null.
 */
package com.bt.voiceapps.ova.zalbera.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.DBAdapter;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.model.BridgeDevice;
import com.zalbera.Session;
import com.zalbera.Settings;
import com.zalbera.rest.BadRequestException;
import com.zalbera.rest.HttpException;
import com.zalbera.rest.ZalberaHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.core.Log;

public class BridgeService {

    /**
     * Key in the devices file that holds the array of bridges. Both the reader and the writer use
     * it, so changing it makes files already stored unreadable.
     */
    public static String BRIDGE_DETAILS_JSON = "bridgeDetails";

    /**
     * Joined directly after Settings.getRestEndpoint() with no separator added. Every URL here is
     * therefore endpoint + MEDIA_ROOT + user id + one of the suffixes below.
     */
    private static String MEDIA_ROOT = "media/ova_bt_com/";

    /**
     * Each suffix starts with "/" so it is separated from the user id. For user id "u1" the
     * controls URL ends in MEDIA_ROOT + "u1" + BRIDGE_CONTROLS.
     */
    private static String BRIDGE_CONTROLS = "/conf_bridge_controlls";
    private static String BRIDGE_DETAILS = "/conf_bridge_details";

    /**
     * Names the two platform files, controls and devices. The constants carry no data of their
     * own.
     */
    public enum BridgeFile {
        BRIDGE_CONTROLS_FILE,
        BRIDGE_DEVICES_FILE
    }

    /**
     * The error kinds that displayError accepts. Each one selects its own message string under a
     * shared title.
     */
    public enum BridgeError {
        UPDATE_CONTROLS_ON_PLATFORM_ERROR,
        UPDATE_BRIDGE_DEVICES_ON_PLATFORM_ERROR
    }

    /**
     * Replaces the controls file with finalControlsMap serialised as a flat JSON object of string
     * pairs. When showProgress is true, a cancellable progress dialog is shown and a success toast
     * follows. execute() and onPreExecute run on the calling thread, so this must be called where
     * dialogs can be created.
     */
    public static void updateBridgeControlsOnPlatform(Context ctx, HashMap<String, String> controlsMap,
                                                      HashMap<String, String> oldControlsMap, boolean showProgress) {
        // These copies are captured by the anonymous task below.
        final Context context = ctx;
        final VoiceApplication mApp = (VoiceApplication) context.getApplicationContext();
        final ZalberaPlatform platform = (ZalberaPlatform) mApp.getPlatform();
        final HashMap<String, String> finalControlsMap = controlsMap;

        // The task's result is always a two-element array {DELETE status, POST status}. A 0 means
        // that step was not reached or failed without an HTTP status.
        new AsyncTask<String, Void, Integer[]>() {
            private DBAdapter DbAdapter;
            private ProgressDialog progressDialog;
            // Set on the main thread by the dialog's cancel listener. The requests still run to
            // the end; only the result handling in onPostExecute is skipped.
            private boolean cancelled;

            @Override
            protected void onPreExecute() {
                DbAdapter = mApp.getDBAdapter();
                // Without progress there is no dialog, so nothing can set cancelled and it stays
                // false.
                if (showProgress) {
                    progressDialog = ProgressDialog.show(context, context.getString(R.string.alert_update_bridge_controls_title),
                            context.getString(R.string.alert_update_bridge_controls_summary), true);
                    // Makes the back key able to dismiss the dialog, which fires the cancel
                    // listener below.
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d("BTVoiceApps", "User cancelled updating bridge controls.");
                            cancelled = true;
                        }
                    });
                }
            }

            @Override
            protected Integer[] doInBackground(String... params) {
                int deleteResponse = 0;
                int postResponse = 0;
                try {
                    ZalberaPlatform platform = (ZalberaPlatform) mApp.getPlatform();
                    Session session = ZalberaPlatform.getSession();

                    // For example, user "u1" gives endpoint + MEDIA_ROOT + "u1" +
                    // "/conf_bridge_controlls". The same URL is used for the DELETE and the POST.
                    String bridgeControlsString = Settings.getRestEndpoint() + MEDIA_ROOT + session.getUserId() + BRIDGE_CONTROLS;
                    // Handles DELETE failures separately. A 404 is recorded so the POST still
                    // runs. Any other HTTP error returns {code, 0} at once, so the POST is never
                    // sent.
                    try {
                        ZalberaHttpRequest deleteRequest = new ZalberaHttpRequest(session);
                        deleteRequest.delete(bridgeControlsString);
                        deleteResponse = deleteRequest.getResponseStatus();
                        Log.d("BTVoiceApps", "OVA Delete Bridge Controls Response: " + deleteResponse);
                    } catch (HttpException e) {
                        // a missing file is not an error, it is created by the POST below
                        if (e.getErrorCode().intValue() == 404) {
                            deleteResponse = 404;
                        } else {
                            return new Integer[]{e.getErrorCode().intValue(), 0};
                        }
                    }

                    // Only statuses 200–206 or 404 lead to the POST. A status such as 302 that
                    // arrives without an exception ends here as {302, 0}.
                    if ((deleteResponse >= 200 && deleteResponse <= 206) || deleteResponse == 404) {

                        JSONObject json = new JSONObject();
                        // Each map entry becomes a string property. An empty map posts "{}".
                        Iterator<Map.Entry<String, String>> iterator = finalControlsMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> pairs = iterator.next();
                            json.put(pairs.getKey(), pairs.getValue());
                        }
                        ZalberaHttpRequest postRequest = new ZalberaHttpRequest(session);
                        // The body is the UTF-8 bytes of the JSON text.
                        postRequest.post(bridgeControlsString, json.toString().getBytes("utf-8"));
                        postResponse = postRequest.getResponseStatus();
                    } else {
                        Log.d("BTVoiceApps", "OVA Update Bridge Controls Failed. Could not save new file. Responses: DELETE: "
                                + deleteResponse + " POST: " + postResponse);
                        return new Integer[]{deleteResponse, postResponse};
                    }
                } catch (BadRequestException e) {
                    // A bad request is reported as 400 in both slots.
                    Log.e("BTVoiceApps", "OVA Update Bridge Controls BadRequestException: ", e);
                    return new Integer[]{400, 400};
                } catch (HttpException e) {
                    Log.e("BTVoiceApps", "OVA Update Bridge Controls Http Exception: ", e);
                    // HTTP errors from the POST arrive here, because DELETE errors are caught by
                    // the inner try. The code fills both slots.
                    return new Integer[]{e.getErrorCode().intValue(), e.getErrorCode().intValue()};
                } catch (Exception e) {
                    // Any other failure, such as a JSON or encoding error, yields {0, 0}.
                    // onPostExecute logs that in its generic branch.
                    Log.e("BTVoiceApps", "Could not update Bridge Controls on platform. Delete Response: " + deleteResponse
                            + " . Post response: " + postResponse, e);
                    return new Integer[]{0,0};
                }
                return new Integer[]{deleteResponse, postResponse};
            }

            @Override
            protected void onPostExecute(Integer result[]) {
                try {
                    if (showProgress) {
                        // dismiss() can throw IllegalArgumentException once the dialog's window is
                        // no longer attached. In that case all result handling is skipped, so no
                        // toast is shown on a context that is gone.
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    return;
                }

                // Traces: {404, 201} logs success and shows the toast when showProgress is true.
                // {401, 0} logs a delete failure. {0, 0} reaches the final generic log.
                if (!cancelled) {
                    int DELETE = result[0].intValue();
                    int POST = result[1].intValue();
                    if ((DELETE >= 200 && DELETE <= 206) || DELETE == 404) {
                        if (POST >= 200 && POST <= 206) {
                            Log.d("BTVoiceApps", "OVA Update Bridge Controls Success. Response: DELETE: " + DELETE
                                    + ", POST: " + POST);
                            if (showProgress) {
                                Toast.makeText(context, context.getString(R.string.bridge_controls_save_controls_success),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (DELETE >= 400) {
                        Log.d("BTVoiceApps", "OVA Update Bridge Controls Delete Failure: " + DELETE);
                    } else {
                        Log.d("BTVoiceApps", "OVA Update Bridge Controls Response: DELETE: " + DELETE + " , POST: " + POST);
                    }
                }
            }
        }.execute();
    };

    /**
     * Fetches the controls file on a background task and copies the nine control values into a map
     * local to the task. The task's integer result is reported only through the log in
     * onPostExecute.
     */
    public static void updateBridgeControlsFromPlatform(Session session, boolean showProgress) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // Stays 0 if an exception other than HttpException is thrown before the GET
                // finishes. That 0 is then returned.
                int getResponse = 0;
                try {
                    String responseJSON = "";
                    String bridgeControlsString = Settings.getRestEndpoint() + MEDIA_ROOT + session.getUserId() + BRIDGE_CONTROLS;
                    try {
                        ZalberaHttpRequest getRequest = new ZalberaHttpRequest(session);
                        getRequest.get(bridgeControlsString, "application/octet-stream");
                        getResponse = getRequest.getResponseStatus();
                        responseJSON = getRequest.getResponseText();
                        Log.d("BTVoiceApps", "OVA Get Bridge Controls Response: " + getResponse);
                    } catch (HttpException e) {
                        if (e.getErrorCode().intValue() == 404) {
                            getResponse = 404;
                        } else {
                            return e.getErrorCode().intValue();
                        }
                    }

                    // Only a 200–206 body is parsed. getString throws if any of the nine keys is
                    // missing. The outer catch then logs the error and the method returns the
                    // status already set, for example 200.
                    if ((getResponse >= 200 && getResponse <= 206)) {
                        JSONObject jsonObj = new JSONObject(responseJSON);

                        HashMap<String, String> platformBridgeControlsMap = new HashMap<String, String>();
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_MUTE_ME,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_MUTE_ME));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_ROLL_CALL,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_ROLL_CALL));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_PARTICIPANT_COUNT,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_PARTICIPANT_COUNT));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_MUTE_PARTICIPANT,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_MUTE_PARTICIPANT));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_RECORD_CONFERENCE,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_RECORD_CONFERENCE));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_LOCK_CONFERENCE,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_LOCK_CONFERENCE));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_STOP_ANNOUNCEMENT,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_STOP_ANNOUNCEMENT));
                        platformBridgeControlsMap.put(ConferenceControls.BRIDGE_CONTROL_END_CONFERENCE,
                                jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_END_CONFERENCE));

                        Log.d("BTVoiceApps", "OVA Bridge Controls updated from platform");
                    } else if (getResponse != 404) {
                        Log.d("BTVoiceApps", "OVA Update Bridge Controls from platform Failed. Could not save new file. Responses: GET: ");
                        return getResponse;
                    }
                } catch (BadRequestException e) {
                    // Returns 400 without logging.
                    return 400;
                } catch (HttpException e) {
                    Log.e("BTVoiceApps", "OVA Update Bridge Controls from platform Http Exception: ", e);
                    return e.getErrorCode().intValue();
                } catch (Exception e) {
                    Log.e("BTVoiceApps", "Exception getting bridge controls from platform: ", e);
                }
                return getResponse;
            }

            @Override
            protected void onPostExecute(Integer response) {
                // Only 200 and 201 count as success here. Other 2xx statuses, such as 204, and 404
                // go to the default branch.
                switch (response.intValue()) {
                    case 200:
                    case 201:
                        Log.d("BTVoiceApps", "OVA Update Bridge Controls from platform Success. Response: " + response);
                        break;
                    default:
                        Log.d("BTVoiceApps", "OVA Update Bridge Controls from platform Response: " + response);
                        break;
                }
            }
        }.execute();
    }

    /**
     * Runs DELETE then POST one after the other on the caller's thread, not on a task. Returns the
     * POST's success flag from putConferenceControls.
     */
    public static boolean putBridgeControlsToPlatform(Session session, ConferenceControls controls) {
        String bridgeControlsString = Settings.getRestEndpoint() + MEDIA_ROOT + session.getUserId() + BRIDGE_CONTROLS;

        // delete failures are ignored, the new file is posted anyway
        try {
            ZalberaHttpRequest deleteRequest = new ZalberaHttpRequest(session);
            deleteRequest.delete(bridgeControlsString);
            int deleteResponse = deleteRequest.getResponseStatus();
            Log.d("BTVoiceApps", "OVA Delete Bridge Controls Response: " + deleteResponse);
        } catch (Exception e) {
        }
        // Called whatever the DELETE did, including when it threw.
        return putConferenceControls(session, controls, bridgeControlsString);
    }

    /**
     * Writes all nine control values and their nine lock flags, 18 properties in all, to url with
     * a single POST. It does not delete first, so a caller that needs the file replaced sends the
     * DELETE itself, as putBridgeControlsToPlatform does.
     */
    public static boolean putConferenceControls(Session session, ConferenceControls controls, String url) {
        JSONObject json = new JSONObject();
        // Stays false on any exception, HTTP errors included, because everything below is inside
        // one catch-all.
        boolean success = false;
        try {
            json.put(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME, controls.automaticVolume);
            json.put(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME_LOCKED, controls.automaticVolumeLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_MUTE_ME, controls.muteMe);
            json.put(ConferenceControls.BRIDGE_CONTROL_MUTE_ME_LOCKED, controls.muteMeLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_ROLL_CALL, controls.rollCall);
            json.put(ConferenceControls.BRIDGE_CONTROL_ROLL_CALL_LOCKED, controls.rollCallLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_PARTICIPANT_COUNT, controls.participantCount);
            json.put(ConferenceControls.BRIDGE_CONTROL_PARTICIPANT_COUNT_LOCKED, controls.participantCountLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_MUTE_PARTICIPANT, controls.muteParticipants);
            json.put(ConferenceControls.BRIDGE_CONTROL_MUTE_PARTICIPANT_LOCKED, controls.muteParticipantsLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_RECORD_CONFERENCE, controls.recordConference);
            json.put(ConferenceControls.BRIDGE_CONTROL_RECORD_CONFERENCE_LOCKED, controls.recordConferenceLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_LOCK_CONFERENCE, controls.lockConference);
            json.put(ConferenceControls.BRIDGE_CONTROL_LOCK_CONFERENCE_LOCKED, controls.lockConferenceLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_STOP_ANNOUNCEMENT, controls.stopAnnouncement);
            json.put(ConferenceControls.BRIDGE_CONTROL_STOP_ANNOUNCEMENT_LOCKED, controls.stopAnnouncementLocked);
            json.put(ConferenceControls.BRIDGE_CONTROL_END_CONFERENCE, controls.endConference);
            json.put(ConferenceControls.BRIDGE_CONTROL_END_CONFERENCE_LOCKED, controls.endConferenceLocked);
            ZalberaHttpRequest postRequest = new ZalberaHttpRequest(session);
            postRequest.post(url, json.toString().getBytes("utf-8"));
            // True only for statuses 200–206. For example, 201 gives true and 304 gives false.
            success = (postRequest.getResponseStatus() >= 200 && postRequest.getResponseStatus() <= 206) ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null on a non-2xx status (no file yet) or any exception, so the caller keeps its
     * cached controls or stores the defaults.
     */
    public static ConferenceControls getBridgeControlsFromPlatform(Session session) {
        // Stays null unless a 200–206 body parses fully.
        ConferenceControls controls = null;

        try {
            String bridgeControlsString = Settings.getRestEndpoint() + MEDIA_ROOT + session.getUserId() + BRIDGE_CONTROLS;
            ZalberaHttpRequest getRequest = new ZalberaHttpRequest(session);
            getRequest.get(bridgeControlsString, "application/octet-stream");
            int getResponse = getRequest.getResponseStatus();
            String responseJSON = getRequest.getResponseText();
            Log.d("BTVoiceApps", "OVA Get Bridge Controls Response: " + getResponse);

            // All nine values are read with getString, so one missing key throws and the result
            // becomes null through the catch below.
            if ((getResponse >= 200 && getResponse <= 206)) {
                JSONObject jsonObj = new JSONObject(responseJSON);
                controls = new ConferenceControls();
                controls.automaticVolume = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME);
                controls.muteMe = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_MUTE_ME);
                controls.rollCall = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_ROLL_CALL);
                controls.participantCount = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_PARTICIPANT_COUNT);
                controls.muteParticipants = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_MUTE_PARTICIPANT);
                controls.recordConference = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_RECORD_CONFERENCE);
                controls.lockConference = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_LOCK_CONFERENCE);
                controls.stopAnnouncement = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_STOP_ANNOUNCEMENT);
                controls.endConference = jsonObj.getString(ConferenceControls.BRIDGE_CONTROL_END_CONFERENCE);
                // older files carry no lock flags
                if (jsonObj.has(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME_LOCKED)) {
                    // The presence of the automatic-volume lock key is taken to mean all nine lock
                    // keys exist. If any later one is missing, getInt throws and the whole result
                    // becomes null. When the first key is absent, the lock fields keep
                    // ConferenceControls' own defaults.
                    controls.automaticVolumeLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_AUTOMATIC_VOLUME_LOCKED);
                    controls.muteMeLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_MUTE_ME_LOCKED);
                    controls.rollCallLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_ROLL_CALL_LOCKED);
                    controls.participantCountLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_PARTICIPANT_COUNT_LOCKED);
                    controls.muteParticipantsLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_MUTE_PARTICIPANT_LOCKED);
                    controls.recordConferenceLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_RECORD_CONFERENCE_LOCKED);
                    controls.lockConferenceLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_LOCK_CONFERENCE_LOCKED);
                    controls.stopAnnouncementLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_STOP_ANNOUNCEMENT_LOCKED);
                    controls.endConferenceLocked = jsonObj.getInt(ConferenceControls.BRIDGE_CONTROL_END_CONFERENCE_LOCKED);

                }
            }
        } catch (Exception e) {
            // Logs only the exception message, not the stack trace.
            android.util.Log.d("BTVoiceApps", "BridgeUtil::getBridgeControlsFromPlatform - Exception " + e.getMessage());
            controls = null;
        }
        return controls;
    }

    /**
     * Returns the parsed bridges on a 200–206 status and null on any other status or exception. An
     * empty list therefore means the file exists with an empty array, which callers can tell apart
     * from a failed read.
     */
    public static List<BridgeDevice> getBridgeDevicesFromPlatform(Session session) {
        List<BridgeDevice> bridgeDevices = new ArrayList<BridgeDevice>();

        try {
            // Same URL scheme as the controls file, but with the BRIDGE_DETAILS suffix.
            String bridgeDevicesString = Settings.getRestEndpoint() + MEDIA_ROOT + session.getUserId() + BRIDGE_DETAILS;
            ZalberaHttpRequest getRequest = new ZalberaHttpRequest(session);
            getRequest.get(bridgeDevicesString, "application/octet-stream");
            int getResponse = getRequest.getResponseStatus();
            String responseJSON = getRequest.getResponseText();
            Log.d("BTVoiceApps", "OVA Get Bridge Devices Response: " + getResponse);

            if ((getResponse >= 200 && getResponse <= 206)) {
                JSONObject jsonObj = new JSONObject(responseJSON);
                // Reads the value as a string and parses it again, so this accepts both a nested
                // array and a string that holds array text. org.json's getString coerces a nested
                // array to its JSON text.
                JSONArray bridgeDevicesArray = new JSONArray(jsonObj.getString(BRIDGE_DETAILS_JSON));

                for (int i = 0; i < bridgeDevicesArray.length(); i++) {
                    JSONObject bridgeObject = bridgeDevicesArray.getJSONObject(i);
                    // Each element is turned back into JSON text and handed to the BridgeDevice
                    // constructor.
                    BridgeDevice device = new BridgeDevice(bridgeObject.toString());
                    // Normalises the number so that stored and entered numbers compare alike. For
                    // example, "01 234-567" becomes "01234567".
                    device.setBridgeNumber(cleanupPhone(device.getBridgeNumber()));
                    bridgeDevices.add(device);
                }
                Log.d("BTVoiceApps", "OVA Bridge Devices updated from platform");
            } else {
                Log.d("BTVoiceApps", "OVA Update Bridge Devices from platform failed. Responses: GET: " + getResponse);
                // A 404 also lands here and gives null, even though it only means no devices file
                // has been saved yet.
                bridgeDevices = null;
            }
        } catch (BadRequestException e) {
            bridgeDevices = null;
        } catch (HttpException e) {
            Log.e("BTVoiceApps", "OVA Update Bridge Devices from platform Http Exception: ", e);
            bridgeDevices = null;
        } catch (Exception e) {
            Log.e("BTVoiceApps", "Exception getting bridge devices from platform: ", e);
            bridgeDevices = null;
        }
        return bridgeDevices;
    }

    /**
     * Replaces the devices file with DELETE then POST on the caller's thread. It returns {DELETE
     * status, POST status} with the same rules as the async controls update: a 404 from DELETE is
     * tolerated, {code, 0} for other DELETE HTTP errors, {400, 400} for a bad request, {code,
     * code} for other HTTP errors and {0, 0} for anything else. The caller decides whether to call
     * displayError.
     */
    public static Integer[] updateBridgeDevicesOnPlatform(Session session, List<BridgeDevice> bridges) {
        int deleteResponse = 0;
        int postResponse = 0;
        try {
            String bridgeDevicesString = Settings.getRestEndpoint() + MEDIA_ROOT + session.getUserId() + BRIDGE_DETAILS;
            try {
                ZalberaHttpRequest deleteRequest = new ZalberaHttpRequest(session);
                deleteRequest.delete(bridgeDevicesString);
                deleteResponse = deleteRequest.getResponseStatus();
                Log.d("BTVoiceApps", "OVA Delete Bridge Devices Response: " + deleteResponse);
            } catch (HttpException e) {
                if (e.getErrorCode().intValue() == 404) {
                    deleteResponse = 404;
                } else {
                    // Returns before any JSON is built, so the POST is never sent.
                    return new Integer[]{e.getErrorCode().intValue(), 0};
                }
            }

            if ((deleteResponse >= 200 && deleteResponse <= 206) || deleteResponse == 404) {
                JSONObject bridgeDetailsJson = new JSONObject();
                JSONArray bridgeDevicesJsonArray = new JSONArray();

                // Each device becomes one object with four keys, in the layout that
                // getBridgeDevicesFromPlatform reads back.
                for (BridgeDevice device : bridges) {
                    JSONObject bridgeDeviceJson = new JSONObject();
                    bridgeDeviceJson.put("bridgeName", device.getBridgeName());
                    // A null chair code is written as "" so the key is always present. org.json's
                    // put with a null value removes the key instead, so a null name or number
                    // would simply leave that key out.
                    bridgeDeviceJson.put("chaircode", (device.getChairCode() == null) ? "" : device.getChairCode());
                    bridgeDeviceJson.put("bridgeNumber", device.getBridgeNumber());
                    bridgeDeviceJson.put("isEditable", device.isEditable());
                    bridgeDevicesJsonArray.put(bridgeDeviceJson);
                }
                // Wraps the array in a one-key object under BRIDGE_DETAILS_JSON, which is the
                // shape the reader expects.
                bridgeDetailsJson.put(BRIDGE_DETAILS_JSON, bridgeDevicesJsonArray);

                ZalberaHttpRequest postRequest = new ZalberaHttpRequest(session);
                postRequest.post(bridgeDevicesString, bridgeDetailsJson.toString().getBytes("utf-8"));
                postResponse = postRequest.getResponseStatus();
            } else {
                Log.d("BTVoiceApps", "OVA Update Bridge Devices Failed. Could not save new file. Responses: DELETE: "
                        + deleteResponse + " POST: " + postResponse);
                return new Integer[]{deleteResponse, postResponse};
            }
        } catch (BadRequestException e) {
            Log.e("BTVoiceApps", "OVA Update Bridge Devices BadRequest Exception: ", e);
            return new Integer[]{400, 400};
        } catch (HttpException e) {
            Log.e("BTVoiceApps", "OVA Update Bridge Devices Http Exception: ", e);
            return new Integer[]{e.getErrorCode().intValue(), e.getErrorCode().intValue()};
        } catch (Exception e) {
            Log.e("BTVoiceApps", "Could not update Bridge Devices on platform. Delete Response: " + deleteResponse
                    + " . Post response: " + postResponse, e);
            return new Integer[]{0, 0};
        }
        // Reached only after a POST that did not throw. The POST status may still be outside
        // 200–206, so callers should check both slots.
        return new Integer[]{deleteResponse, postResponse};
    }

    /**
     * Builds an alert with a shared title and a message chosen by error, then shows it at once.
     * The context must be able to host a dialog.
     */
    public static void displayError(Context ctx, BridgeError error) {
        final Context context = ctx;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        switch(error) {
            case UPDATE_CONTROLS_ON_PLATFORM_ERROR:
                builder.setTitle(context.getString(R.string.alert_update_bridge_error_title))
                        .setMessage(context.getString(R.string.alert_update_bridge_controls_failure_summary))
                        .setIcon(android.R.drawable.ic_dialog_alert);
                break;
            case UPDATE_BRIDGE_DEVICES_ON_PLATFORM_ERROR:
                builder.setTitle(context.getString(R.string.alert_update_bridge_error_title))
                        .setMessage(context.getString(R.string.alert_update_bridge_devices_failure_summary))
                        .setIcon(android.R.drawable.ic_dialog_alert);
                break;
            default:
                // Every current enum value has its own case, so this branch only matters if a
                // value is added. That dialog would show just the OK button with no title or
                // message.
                break;
        }

        // The OK button only cancels the dialog. No other action is attached.
        builder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes every hyphen and every whitespace character. A null phone throws
     * NullPointerException.
     */
    public static String cleanupPhone(String phone) {
        if (phone.contains("-")) {
            phone = phone.replace("-", "");
        }
        // \s matches spaces, tabs and line breaks. For example, "01 23\t45" becomes "012345".
        phone = phone.replaceAll("\\s", "");
        return phone;
    }

}
