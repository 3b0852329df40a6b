/*
 * Adds the app's own entries and click handling to the shared settings screen that it inherits
 * from Preferences. doOnCreatePreWork sends a user who has not logged in back to the start screen;
 * otherwise it loads the preference XML and removes entries based on the user's features and
 * feature flags. Tapping an entry opens another activity, opens a dialog, or starts a background
 * task that changes a setting on the platform. On failure the task restores the previous state or
 * shows an error. Static helpers work on stored preference values, so other code can use them
 * without an instance of this screen.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.util.BespokeCompanyValues;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;
import com.bt.voiceapps.ova.view.ova.CallUsingDialogBuilder;

import java.util.HashMap;
import java.util.Map;

public class OVAPreferences extends Preferences {

    /**
     * The "call using" value is either one of two localized option strings or a device address,
     * and the label key holds that device's description; updateAppSummarries reads the two keys
     * together.
     */
    public static final String PREFERENCE_OVA_CALL_USING = "pref_call_using";
    public static final String PREFERENCE_OVA_CALL_USING_LABEL = "pref_call_using_label";
    public static final String PREF_DEVICE_ALERTS = "pref_device_alerts";
    public static final String CONFERENCE_VALUES_ALLOW_USER_MODIFICATION = "conference_values_allow_user_modification";
    public static final String PREF_CONFERENCE_DONT_TELL_ME_NEXT_TIME = "pref_conference_dont_tell_me_next_time";
    public static final String PREF_BRIDGE_DETAILS = "pref_conference_bridge_details";
    public static final String PREF_BRIDGE_CONTROLS = "pref_conference_bridge_controls";

    public static final String PREF_IN_SETUP = "pref_in_setup";

    public static final String PREF_OVA3_PRESENTATION_NUMBER_TO_ACTIVATE = "pref_ova3_presentation_number_to_activate";

    public static final String PREF_SETUP_CONFIRMATION_DIALOG_PHONES = "PREF_SETUP_CONFIRMATION_DIALOG_PHONES";
    public static final String PREF_SETUP_CONFIRMATION_DIALOG_FIND_ME_FIRST = "PREF_SETUP_CONFIRMATION_DIALOG_FIND_ME_FIRST";
    public static final String PREF_SETUP_CONFIRMATION_DIALOG_NOTIFICATIONS = "PREF_SETUP_CONFIRMATION_DIALOG_NOTIFICATIONS";
    public static final String PREF_SETUP_CONFIRMATION_DIALOG_RECIPIENT = "PREF_SETUP_CONFIRMATION_DIALOG_RECIPIENT";
    public static final String PREF_SETUP_CONFIRMATION_DIALOG_VOICEMAIL_PIN = "PREF_SETUP_CONFIRMATION_DIALOG_VOICEMAIL_PIN";
    public static final String PREF_SETUP_CONFIRMATION_DIALOG_BRIDGE = "PREF_SETUP_CONFIRMATION_DIALOG_BRIDGE";

    public static final String PREF_LAST_GOOD_ENV = "pref_last_good_env";
    public static final String PREF_GOOD_ENV_SBC_ENCRYPT_URL = "pref_good_env_sbc_encrypt";
    public static final String PREF_GOOD_ENV_SBC_URL = "pref_good_env_sbc";
    public static final String USE_COMPANY_SET_VALUES = "use_company_set_values";

    public static final String PREFERENCE_VOICEMAIL_TRANSCRIPTION = "pref_voicemail_transcription";
    public static final String PREFERENCE_VOICEMAIL_PIN = "pref_voicemail_pin";

    public static final String PREFERENCE_BLOCK_VOIP = "pref_block_voip";
    public static final String PREFERENCE_BLOCK_VOIP_ENCRYPTION = "pref_block_voip_encryption";

    public static final String PREFERENCE_USER_LOCALE = "pref_user_locale";
    public static final String PREFERENCE_LOCALE_DIALING_RULES_LAST_CHECK_TIME = "pref_dialing_rules_last";

    public static final String PREFERENCE_CONFERENCE_CALL_PIN = "pref_conference_call";

    public static final String PREF_IN_OVA3_ACTIVATION = "pref_in_ova3_activation";

    public static final String PREF_RESET = "pref_reset";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CALL_USING = 2;
    private static final int DIALOG_REMOTE_SETTINGS_FAILURE = 1;

    private static final String PREF_CALL_ROUTING = "pref_call_routing";
    private static final String PREF_OVA_CONTACT_DETAILS = "pref_ova_contact_details";
    /**
     * Index of the recents filter option used when no value has been stored yet; it is stored as a
     * decimal string.
     */
    private final static int DIALOG_RECENTS_FILTER_DEFAULT = 2;

    private Context mContext;
    private VoiceApplication mApp;

    private CheckBoxPreference mVmTranscriptionsPref;
    private Preference mVmPinPref;


    /**
     * Keys taken out of the inherited SIP category by removeUnWantedPreferences.
     */
    private static String[] OVA_HIDDEN_SIP_PREFS = new String[]{"pref_username_key", "pref_passwd_key", "presentationNumber",
            "pref_domain_key", "pref_stun_server_key", "sip_location", "pref_echo_canceller_calibration_key",
            "pref_device_manager", "sip_availability"};

    /**
     * Creates the application reference on first use by casting getApplication();
     * doOnCreatePreWork also sets it directly from the app it receives.
     */
    public VoiceApplication getApp() {
        if(mApp == null) {
            mApp = (VoiceApplication) getApplication();
        }
        return mApp;
    }

    /**
     * Writes the same flag to all six setup-confirmation keys, so a single call turns every setup
     * dialog on or off together.
     */
    public static void setSetupConfirmationDialogsToShow(Context context, boolean show) {
        setBooleanPreference(context, PREF_SETUP_CONFIRMATION_DIALOG_PHONES, show);
        setBooleanPreference(context, PREF_SETUP_CONFIRMATION_DIALOG_FIND_ME_FIRST, show);
        setBooleanPreference(context, PREF_SETUP_CONFIRMATION_DIALOG_NOTIFICATIONS, show);
        setBooleanPreference(context, PREF_SETUP_CONFIRMATION_DIALOG_RECIPIENT, show);
        setBooleanPreference(context, PREF_SETUP_CONFIRMATION_DIALOG_VOICEMAIL_PIN, show);
        setBooleanPreference(context, PREF_SETUP_CONFIRMATION_DIALOG_BRIDGE, show);
    }

    public static boolean changesHaveTakenPlacesInSettings(final VoiceApplication app, Context ctx, User user) {
        return false;
    }

    private static boolean bridgeControlsChanged(HashMap<String, String> defaultBridgeControls,
                                                  HashMap<String, String> currentBridgeControls) {
        boolean bridgeControlsChanged = false;
        for (Map.Entry<String, String> entry : defaultBridgeControls.entrySet()) {
            Log.d("BTVoiceApps", "OVAPreferences::bridgeControlsChanged - searching " + entry.getKey() + " " + entry.getValue());
            if (!currentBridgeControls.containsKey(entry.getKey())) {
                Log.d("BTVoiceApps", "OVAPreferences::bridgeControlsChanged - default control key not found");

                bridgeControlsChanged = true;
                break;
            } else if (!currentBridgeControls.get(entry.getKey()).equals(entry.getValue())) {
                Log.d("BTVoiceApps", "OVAPreferences::bridgeControlsChanged - currentBridgeControls.get(entry.getKey()) " + currentBridgeControls.get(entry.getKey()));

                bridgeControlsChanged = true;
                break;
            }
        }
        return bridgeControlsChanged;
    }

    @Override
    protected void doOnCreatePreWork(VoiceApplication app) {
        // Check session state
        if(!app.hasLoggedIn()) {
            // The START action is limited to this app's own package, and finish() closes this
            // screen so the user cannot return to it.
            Intent intent = new Intent("com.bt.voiceapps.core.START").setPackage(getPackageName());
            startActivity(intent);
            finish();
        } else {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences_ova);
            mApp = app;
            mContext = this;
            FeatureManager fm = OVAFeatureManager.getFeatureManager(mContext);

            // OVA3 users lose the transcription category, device alerts, the three notification
            // entries and call routing. Only other users get the voicemail entries filled in.
            if(getApp().getPlatform().getUser().hasFeature(User.Feature.OVA3)) {
                removePreferenceGroup(R.string.pref_voicemail_transcription_category);
                removePreferences(R.string.prefs_notification_title, new String[]{PREF_DEVICE_ALERTS});
                removePreferences(R.string.prefs_notification_title, new String[]{"pref_notifications", "pref_notification_sound", "pref_notification_vibrate"});
                // Remove the Find me first feature for OVA3 users
                removePreferences(R.string.pref_calling_title_ova, new String[]{PREF_CALL_ROUTING});
            } else {
                setupVoicemailPreferences();
            }
            // This check runs for every logged-in user, so device alerts are also removed whenever
            // the platform notification feature is off.
            if(!fm.isFeatureEnabled("platform_notification_feature")) {
                removePreferences(R.string.prefs_notification_title, new String[]{PREF_DEVICE_ALERTS});
            }
        }
    }

    @Override
    protected void removeUnWantedPreferences() {
        super.removeUnWantedPreferences();
        // Remove preferences not used in OVA
        removePreferences(R.string.prefs_sip_title, OVA_HIDDEN_SIP_PREFS);
    }

    /**
     * Called each time that the update on the preferences has occurred in order to update the Summary line under a number of preferences in the
     * main settings list
     */
    @Override
    protected void updateAppSummarries() {
        Preference pref = findPreference(PREFERENCE_OVA_CALL_USING);

        if(pref != null) {
            // With nothing stored, the summary falls back to the "call directly" text.
            String summary = getStringPreference(this, PREFERENCE_OVA_CALL_USING, getString(R.string.call_directly));
            if(summary.equalsIgnoreCase(getString(R.string.call_directly)) ||
                    summary.equalsIgnoreCase(getString(R.string.ask_me_everytime))) {
                pref.setSummary(summary);
            } else {
                // A stored device address is shown by its saved label when there is one; otherwise
                // the label is built from the address, e.g. "x:5551234" becomes the formatted
                // number "5551234".
                summary = getStringPreference(this, PREFERENCE_OVA_CALL_USING_LABEL, getCallUsingSummaryFromDeviceId(summary));
                pref.setSummary(summary);
            }
        }

    }

    /**
     * Creates and returns the dialog based on the passed in id.
     *
     * @param id the identifier for the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Ids that match no case return null.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_REMOTE_SETTINGS_FAILURE:
                dialog = builder
                        .setTitle(getString(R.string.set_remote_settings_error_title))
                        .setMessage(getString(R.string.set_remote_settings_error_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                break;
            case DIALOG_CALL_USING: {
                // The device chosen in the dialog is saved as an address and a description, and
                // the summary is refreshed at once, without waiting for a preference change event.
                dialog = new CallUsingDialogBuilder(this, getApp().getString(R.string.pref_calling_call_using_ova), getApp().getString(R.string.btn_ok), "", false, true, true, true, false) {
                    @Override
                    public void handleClicked(Device device) {
                        Preferences.setStringPreference(OVAPreferences.this,
                                PREFERENCE_OVA_CALL_USING, device.getAddress());
                        Preferences.setStringPreference(OVAPreferences.this,
                                PREFERENCE_OVA_CALL_USING_LABEL, device.getDescription());
                        updateAppSummarries();
                    }
                }.create();
                break;
            }
        }
        return dialog;
    }

    /**
     * Handles clicks on the entries of the settings list.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Each branch starts extra work for a matching key. Every click, whether or not it matched
        // a key, still passes to the parent at the end, and the parent's result is returned.
        final String key = preference.getKey();
        Intent i;
        if (key.equals(PREF_DEVICE_ALERTS)) {
            // Device alerts, the voicemail PIN, bridge controls and reset are all gated on mobile
            // data or Wi-Fi being available; otherwise the offline dialog is shown.
            if (NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)) {
                i = new Intent(this, DeviceAlertSettingsActivity.class);
                startActivity(i);
            } else {
                OVADialogUtil.create8_1_2Dialog(this, null, null);
            }
        }else if (key.equals("pref_device_manager")) {
            i = new Intent(this, DeviceManagerActivity.class);
            startActivity(i);

        } else if (key.equals(PREF_CALL_ROUTING)) {
            i = new Intent(this, FindMeFirstActivity.class);
            startActivity(i);

        } else if (key.equals(PREF_OVA_CONTACT_DETAILS)) {
            i = new Intent(this, MyContactDetailsActivity.class);
            startActivity(i);
        } else if(key.equals("pref_recents_filter")) {
            SharedPreferences pref = preference.getSharedPreferences();
            // The stored filter is an option index kept as a string. Integer.parseInt throws if
            // the stored text is not a number.
            String stringSelectedValue = pref.getString("pref_recents_filter", Integer.toString(DIALOG_RECENTS_FILTER_DEFAULT));
            final int previouslySelectedValue = Integer.parseInt(stringSelectedValue);
            CharSequence[] items = getResources().getStringArray(R.array.pref_recents_options);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.recent_filter_title, null);
            alert.setCustomTitle(view);

            // Picking an item only moves the check mark; nothing is saved until the button that
            // writes the checked position is pressed.
            alert.setSingleChoiceItems(items, previouslySelectedValue, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Do nothing..
                }
            });

            alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });

            alert.setNegativeButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Reads the checked position from the dialog's list at the moment of the click
                    // and stores it as a string in the form read above, then tells the app's
                    // observers about the change.
                    int selected = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    Preferences.setStringPreference(mContext, "pref_recents_filter", Integer.toString(selected));
                    getApp().notifyObserversOfChange();
                }
            });

            alert.show();
        } else if(key.equals(PREFERENCE_VOICEMAIL_PIN)) {
            if (NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)) {
                // When the PIN dialog completes, the voicemail entries are rebuilt so that the PIN
                // summary shows the new status.
                VoicemailPINDialog pinDialog = new VoicemailPINDialog(this, new VoicemailPINDialog.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        setupVoicemailPreferences();
                    }
                });
                pinDialog.handleVoicemailPinSetting();
            } else {
                OVADialogUtil.create8_7bDialog(this, null, null);
            }
        } else if (key.equals(PREFERENCE_OVA_CALL_USING)) {
            showDialog(DIALOG_CALL_USING);
        } else if(key.equals(PREF_BRIDGE_DETAILS)) {
            i = new Intent(this, BridgeManagerActivity.class);
            startActivity(i);
        } else if(key.equals(PREF_BRIDGE_CONTROLS)) {
            if (NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)) {
                i = new Intent(this, BridgeControlsActivity.class);
                startActivity(i);
            } else {
                OVADialogUtil.create8_1_2Dialog(this, null, null);
            }
        } else if(key.equals(PREF_RESET)) {
            if (NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext)) {

                // The reset runs only after the user confirms in the dialog; the OVA3 flag is read
                // at the moment of confirmation.
                OVADialogUtil.create8_1_1Dialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetOVAsettingsInBackground(getApp().getPlatform().getUser().hasFeature(User.Feature.OVA3));
                    }
                }, null);
            } else {
                OVADialogUtil.create8_1_2Dialog(this, null, null);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void resetOVAsettingsInBackground(final boolean isOva3) {
       // Runs the reset off the main thread while a progress dialog is shown, and shows the error
       // dialog only when the result is false.
       new VisibleProgressAsyncTask<User, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(User... user) {
                // An exception from either call sets the result to false and shows the error. A
                // false return from resetSettings also reports failure, and the company defaults
                // are fetched even then.
                boolean result = true;
                try {
                    result = getApp().getPlatform().resetSettings();
                    // The customer name is read from the platform after the reset call, and it is
                    // passed in to fetch the company default values.
                    BespokeCompanyValues.getDefaultsFromServer(getApp(), getApp().getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME));
                } catch (Exception e) {
                    Log.e("BTVoiceApps", "Exception occurred updating user.", e);
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(!result) {
                    displayError();
                }
            }
        }.setProgressDialog(this,
                getString(R.string.set_remote_settings_title),
                getString(R.string.set_remote_settings_message))
                .execute();
    }

    private void displayError() {
        // Builds a new dialog on each call instead of going through showDialog, so it can be
        // raised from the task's completion callback. Its text matches
        // DIALOG_REMOTE_SETTINGS_FAILURE.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog dialog = builder
            .setTitle(mContext.getString(R.string.set_remote_settings_error_title))
            .setMessage(mContext.getString(R.string.set_remote_settings_error_message))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .create();
        dialog.show();
    }

    private void setupVoicemailPreferences() {
        // Either entry may be missing from the screen, for example after OVA3 removals, so both
        // lookups are null-checked below.
        mVmTranscriptionsPref = (CheckBoxPreference) findPreference(PREFERENCE_VOICEMAIL_TRANSCRIPTION);
        mVmPinPref = findPreference(PREFERENCE_VOICEMAIL_PIN);

        User user = getApp().getPlatform().getUser();
        // The checkbox mirrors the user's transcription feature, not a stored preference value.
        // With no user, the checkbox is disabled and no PIN status is written.
        if (user != null && mVmTranscriptionsPref != null) {
            if (user.hasFeature(User.Feature.TRANSCRIPTIONS_ENABLED)) {
                mVmTranscriptionsPref.setChecked(true);
            } else {
                mVmTranscriptionsPref.setChecked(false);
            }

            // Returning true marks the click as handled here, so the change goes through
            // toggleTranscription.
            mVmTranscriptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference){
                    toggleTranscription();
                    return true;
                }
            });
            // The stored pref_voicemail_pin value holds a status label and not the PIN itself. The
            // PIN is compared with the platform default to choose the label.
            String pin = getApp().getPlatform().getStringSetting(VoicePlatformSetting.VOICEMAIL_PIN);
            // The checks run in order: null gives an error label, and any value other than the
            // default gives "updated". The empty-string label is reached only when the default PIN
            // is also empty.
            if(pin == null) {
                setStringPreference(mContext,PREFERENCE_VOICEMAIL_PIN,"PIN Error");
            } else if (!pin.equals(getApp().getPlatform().getDefaultVoicemailPIN() ) ) {
                setStringPreference(mContext,PREFERENCE_VOICEMAIL_PIN,"PIN Updated");
            } else if (pin.equals("")) {
                setStringPreference(mContext,PREFERENCE_VOICEMAIL_PIN,"No PIN set");
            } else {
                setStringPreference(mContext,PREFERENCE_VOICEMAIL_PIN,"Default setting");
            }

        } else if (mVmTranscriptionsPref != null) {
            mVmTranscriptionsPref.setEnabled(false);
        }
        if (mVmPinPref != null) {
            // The summary reads back the label just written, or "Default setting" if none is
            // stored.
            mVmPinPref.setSummary(getStringPreference(mContext,PREFERENCE_VOICEMAIL_PIN, "Default setting"));
        }

    }

    private void toggleTranscription() {
        // By the time the click listener runs, the checkbox has already flipped. Offline, the flip
        // is undone and the offline dialog is shown.
        if (!(NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext))) {
            mVmTranscriptionsPref.setChecked(!mVmTranscriptionsPref.isChecked());
            OVADialogUtil.create8_1_2Dialog(this, null, null);
        } else {
           new VisibleProgressAsyncTask<User, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(User... user) {
                    boolean result = false;
                    try {
                        // Sends the checkbox's new state to the platform; any result other than
                        // SUCCESS, or an exception, leaves the result false.
                        InsertResult changeResult = getApp().getPlatform().setBooleanSetting(VoicePlatformSetting.TRANSCRIPTION_ENABLED, mVmTranscriptionsPref.isChecked());
                        if (changeResult == InsertResult.SUCCESS) {
                            result = true;
                        }
                    } catch (Exception e) {
                        Log.e("BTVoiceApps", "Exception occurred getting voicemail transcription state.", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if(!result) {
                        // On failure the checkbox is flipped back so that it matches the platform
                        // state, and the failure dialog is shown.
                        mVmTranscriptionsPref.setChecked(!mVmTranscriptionsPref.isChecked());
                        showDialog(DIALOG_REMOTE_SETTINGS_FAILURE);
                    }

                }
            }.setProgressDialog(this,
                    getString(R.string.set_remote_settings_title),
                    getString(R.string.set_remote_settings_message))
           .execute();
        }
    }
    /**
     * Logic to define what summary text should be displayed in the call using contents line of the settings menu
     */
    public static String getCallUsingSummaryFromDeviceId(String deviceId) {

        // Only an id with exactly one colon is formatted, from the part after it: "x:5551234"
        // gives the formatted number, while "a:b:c" or an id with no colon is returned unchanged.
        // A null id throws.
        String[] temp = deviceId.split(":");
        if (temp.length == 2) {
            return PhoneFormatterUtil.getFormatedPhone(temp[1]);
        } else {
            return deviceId;
        }
    }

    public static void removeConfidentialPrefs(Context context) {
        // Passes these keys, some of them literal keys that have no constant here, to the
        // inherited static removePreferences.
        removePreferences(context, new String[]{PREFERENCE_VOICEMAIL_PIN, PREF_CALL_ROUTING,
                PREFERENCE_OVA_CALL_USING, PREF_OVA_CONTACT_DETAILS,
                PREFERENCE_BLOCK_VOIP, PREF_DEVICE_ALERTS, PREFERENCE_USER_LOCALE,
                "pref_call_logs_last_refresh_time",
                "mobileAppPresentationNumber", "pref_messages_last_unread_count",
                PREF_IN_SETUP
        });
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // setupVoicemailPreferences writes this same key, so this handler can run again. It
        // settles because a second pass computes the same status label.
        if(key.equals(PREFERENCE_VOICEMAIL_PIN)) {
            setupVoicemailPreferences();
        }
        // The parent handler still runs for every key, including this one, after the voicemail
        // entries have been rebuilt.
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }
}
