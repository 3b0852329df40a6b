/*
 * Shows a login form, fills it from stored credentials or from a btova link, and signs the user in
 * on a background task. handleLogin checks connectivity and empty fields, then tries each platform
 * config in turn until one accepts the credentials. It saves that environment and the user's
 * settings to preferences and reduces the outcome to a LoginResult. onPostExecute turns that
 * result into a dialog, the OVA3 activation screen, or handlePostLoginSuccess, which configures
 * SIP, schedules refresh alarms and opens the add-phone flow or the dialer. Steps share state
 * mainly through mApp and shared preferences.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.PlatformConfig;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.handlers.WebURLHandler;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Base64;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAAlarmScheduler;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.util.BespokeCompanyValues;
import com.bt.voiceapps.ova.util.DeviceIdUtil;
import com.bt.voiceapps.ova.util.LocateServiceUtil;
import com.bt.voiceapps.ova.util.OVA3UserValidator;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;
import com.bt.voiceapps.ova.view.ova3.OVA3ActivateAccountActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class OVALoginActivity extends Activity {

    /**
     * 15 * 60 * 1000 = 900,000 ms, i.e. fifteen minutes, used as the period of the repeating
     * refresh alarm in refreshAndReschedule.
     */
    private static final int ALARM_REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000;

    /**
     * Intent extra keys; the username, password and presentation number are passed under these to
     * OVA3ActivateAccountActivity, and the number alone to OVADialerActivity.
     */
    public static final String OVA_USERNAME = "username";
    public static final String OVA_PASSWORD = "password";
    public static final String PRESENTATION_NUMBER = "number";

    /**
     * Assigned in onCreate before any login step runs; every later step reaches the platform,
     * credentials and SIP setup through it.
     */
    protected OVAApplication mApp;

    private String MEDIA_ROOT = "media/ova_bt_com/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, because Android rejects window feature
        // requests once content has been set.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.login);

        mApp = (OVAApplication) this.getApplication();

        // Auto-login needs both a non-empty stored username and a non-empty stored password; with
        // only a username the field is prefilled and the user must press login.
        if(mApp.getUsername() != null && !mApp.getUsername().equals("")) {
            EditText usernameText = (EditText) this.findViewById(R.id.username);
            usernameText.setText(mApp.getUsername());

            // handleLogin reads the two fields just filled, so it can run here before the button
            // listeners below are attached; the task itself runs asynchronously.
            if(mApp.getPassword() != null && !mApp.getPassword().equals("")) {
                EditText passwordText = (EditText) this.findViewById(R.id.password);
                passwordText.setText(mApp.getPassword());

                // Auto-log in.
                handleLogin();
            }
        }

        Button loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleLogin();
            }
        });

        Button resetPasswordButton = (Button) findViewById(R.id.btn_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleResetPassword();
            }
        });

        TextView version_numberText = (TextView) this.findViewById(R.id.version_number_info);
        String versionnum = this.getString(R.string.version_inapp_name);
        version_numberText.setText(versionnum);

        // Long-pressing the hidden logo opens the feedback screen; returning false reports the
        // long click as not consumed.
        ImageView hiddenButton = (ImageView) findViewById(R.id.bt_logo_hidden_button);
        hiddenButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                OVALoginActivity.this.startActivity( new Intent(OVALoginActivity.this, FeedbackMainActivity.class) );
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent keeps returning the launching intent, so a link is handled again on every
        // resume until the activity receives a different intent.
        Uri uri = this.getIntent().getData();

        // Only the btova scheme is handled: a query string means a number to dial, and no query
        // means credentials packed in the first path segment.
        if (uri != null && "btova".equals(uri.getScheme())) {
            if(uri.getQuery() != null) {
                // When the user has not logged in yet, the number is dropped and nothing happens.
                if (mApp.hasLoggedIn()) {
                    Intent intent = new Intent(this, OVADialerActivity.class);
                    intent.putExtra(PRESENTATION_NUMBER, uri.getQuery());
                    startActivity(intent);
                }
            } else {
                // The first path segment holds Base64-encoded "username,?,password"
                List<String> segments = uri.getPathSegments();
                if (segments != null && !segments.isEmpty()) {
                    String urlSegment = segments.get(0);

                    // A null decode result leaves both fields unchanged.
                    byte[] b = Base64.decode(urlSegment);
                    if (b != null) {
                        String s = new String(b);
                        // A limit of 3 keeps any later commas inside the password: "alice,x,pa,ss"
                        // gives username "alice" and password "pa,ss", and the middle field is
                        // ignored. Fewer than three parts fills nothing, and unlike onCreate no
                        // login is started.
                        String[] parts = s.split(",", 3);
                        if (parts.length == 3) {
                            String username = parts[0];
                            String password = parts[2];

                            EditText usernameEditText = (EditText) findViewById(R.id.username);
                            EditText passwordEditText = (EditText) findViewById(R.id.password);
                            usernameEditText.setText(username);
                            passwordEditText.setText(password);
                        }
                    }
                }

            }

        }
    }

    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Outcome of the background login; several values are named after the OVA3UserValidator
     * results they are mapped from, and onPostExecute handles each one.
     */
    private enum LoginResult {OK, BAD_CREDENTIALS, NETWORK_ERROR, FIELDS_EMPTY, UNKNOWN, OVA3_ANDROID_ID_AND_MAC_MISMATCH, SIM_MISMATCH, OVA3_ANDROID_ID_AND_MAC_NOT_STORED, TURN_ON_WIFI, OK_UPDATE_DEVICEID, UNAUTHENICATED_WIFI};

    private void handleLogin() {
        new VisibleProgressAsyncTask<String, Void, LoginResult>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible on the UI thread.
            private String presentationNumber = "";
            // Set only when the OVA3 validator returns OK_UPDATE_DEVICEID; it turns a plain OK
            // into OK_UPDATE_DEVICEID.
            private boolean updateDeviceId = false;

            @Override
            protected LoginResult doInBackground(String... credentials) {
                try {
                    // The two values come from execute(getUsername(), getPassword()), read on the
                    // UI thread before the task starts.
                    String username = credentials[0];
                    String password = credentials[1];

                    // check all network status
                    boolean networkAvailable = NetworkUtil
                            .isWifiNetworkAvailable(OVALoginActivity.this)
                            || NetworkUtil.is3GNetworkAvailable(OVALoginActivity.this);

                    // Connectivity is checked before the fields, so an empty form with no network
                    // reports NETWORK_ERROR, not FIELDS_EMPTY.
                    if (!networkAvailable)
                        return LoginResult.NETWORK_ERROR;

                    // check if username or password is empty
                    boolean fieldsEmpty = (username.equals("") || password
                            .equals(""));

                    if (fieldsEmpty)
                        return LoginResult.FIELDS_EMPTY;

                    boolean loginSuccess = false;
                    // Configs are tried in list order and the first to accept the credentials
                    // wins; later steps use mApp.getPlatform(), so they rely on the platform
                    // chosen here. An exception from any login attempt jumps to the catch and
                    // returns UNKNOWN without trying the remaining configs.
                    for (PlatformConfig config : OVAApplication.getPlatformConfigs(OVALoginActivity.this)) {
                        if(!mApp.setPlatform(config.getPlatformType()).login(config, username, password)) {
                            continue;
                        }

                        //Remember the environment that accepted the login
                        Preferences.setStringPreference(getApplicationContext(), "pref_last_good_env",config.name);

                        //Save the SIP addresses of that environment
                        Preferences.setStringPreference(getApplicationContext(), "pref_good_env_sbc", config.sipAddress);
                        // The environment name and both SIP addresses are stored before the
                        // credentials, so they always describe the environment that accepted the
                        // login.
                        Preferences.setStringPreference(getApplicationContext(), "pref_good_env_sbc_encrypt", config.eSipAddress);

                        mApp.saveCredentials(config.getPlatformType(), username, password);

                        loginSuccess = true;
                        break;
                    }
                    // When no config accepted, a failed internet reachability check yields
                    // UNAUTHENICATED_WIFI; otherwise the credentials are treated as wrong.
                    if (!loginSuccess) {
                        mApp.clearCredentials();
                        return (!NetworkUtil.hasConnectionToInternet(OVALoginActivity.this) ? LoginResult.UNAUTHENICATED_WIFI : LoginResult.BAD_CREDENTIALS);
                    }

                    // Query the user's devices
                    mApp.getPlatform().getDevices().close();
                    
                    // The device query's returned object is closed at once and never read here;
                    // the user is then fetched from the chosen platform.
                    User user = mApp.getPlatform().getUser();

                    //Note setup completion status
                    boolean isInSetup = !user.hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE);

                    // The user counts as in setup until the FIRST_TIME_SETUP_COMPLETE feature is
                    // present; handlePostLoginSuccess reads this preference to pick the next
                    // screen.
                    OVAPreferences.setBooleanPreference(OVALoginActivity.this,
                            "pref_in_setup", isInSetup);
                    OVAPreferences.setSetupConfirmationDialogsToShow(OVALoginActivity.this, isInSetup);

                    // Captured before the OVA3 checks so that the
                    // OVA3_ANDROID_ID_AND_MAC_NOT_STORED branch can pass the number to activation.
                    presentationNumber = user.getPresentationNumber();

                    //Store the support email address from the platform settings
                    String  supportEmailAddress = mApp.getPlatform().getStringSetting(VoicePlatformSetting.SUPPORT_EMAIL_ADDRESS);
                    // A null or empty address leaves any previously stored support address in
                    // place.
                    if(supportEmailAddress != null && !supportEmailAddress.equals("")) {
                        Preferences.setStringPreference(OVALoginActivity.this, "pref_support_email_address", supportEmailAddress);
                    }

                    // The feature manager is initialised before the OVA3 validation below.
                    mApp.getPlatform().initialiseFeatureManager();

                    if(user.hasFeature(User.Feature.OVA3)) {
                        // Each listed validator result ends the login with the matching
                        // LoginResult, except OK_UPDATE_DEVICEID, which stores the new device id
                        // locally and carries on; any unlisted result falls through and login
                        // continues. The server copy is updated later by updateUserDeviceId, which
                        // reads what storeToPreferences writes here.
                        switch (OVA3UserValidator.validate(OVALoginActivity.this, mApp.getPlatform().getDeviceInfo())) {
                            case OVA3_ANDROID_ID_AND_MAC_MISMATCH:
                                return LoginResult.OVA3_ANDROID_ID_AND_MAC_MISMATCH;
                            case OVA3_ANDROID_ID_AND_MAC_NOT_STORED:
                                return LoginResult.OVA3_ANDROID_ID_AND_MAC_NOT_STORED;
                            case OK_UPDATE_DEVICEID:
                                updateDeviceId = true;
                                DeviceIdUtil.storeToPreferences(OVALoginActivity.this);
                                break;
                            case TURN_ON_WIFI:
                                return LoginResult.TURN_ON_WIFI;
                            case SIM_MISMATCH:
                                return LoginResult.SIM_MISMATCH;
                        }
                    }

                    presentationNumber =  user.getPresentationNumber();

                    //Company name comes from the platform settings
                    if(mApp.getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME) != null &&
                            !mApp.getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME).equals("")) {
                        // The company name is stored and then read back from preferences to fetch
                        // that company's defaults from the server.
                        Preferences.setStringPreference(OVALoginActivity.this, "pref_company_name", mApp.getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME));
                        BespokeCompanyValues.getDefaultsFromServer(mApp, Preferences.getStringPreference(getApplicationContext(), "pref_company_name",""));
                    }

                    //Normalise "-" in the locale to "_"
                    String locale = user.getLocale();
                    if(locale != null) {
                        // Hyphens become underscores, e.g. "en-GB" is stored as "en_GB".
                        locale = locale.replace("-", "_");
                        Preferences.setStringPreference(OVALoginActivity.this, "pref_user_locale", locale);
                    }

                    //Store user's presentation number
                    Preferences.setStringPreference(OVALoginActivity.this, "presentationNumber", user.getPresentationNumber());

                    // Encrypted service setup and the dialing-file copy both run on this
                    // background thread, after all preferences above are written.
                    OVAApplication.setupEncryptedService(getApplication(), false);

                    //Copy default dialing files to local storage
                    copyDialingDefaults(OVALoginActivity.this);

                } catch (Exception e) {
                    // Any exception from the steps above, including login or validation, becomes
                    // UNKNOWN, which shows the generic error dialog.
                    e.printStackTrace();
                    return LoginResult.UNKNOWN;
                }

                // Success is OK_UPDATE_DEVICEID only when the validator asked for a device id
                // update; otherwise OK.
                return (updateDeviceId == true ? LoginResult.OK_UPDATE_DEVICEID : LoginResult.OK);
            }

            @Override
            protected void onPostExecute(LoginResult result) {
                super.onPostExecute(result);

                // Runs on the UI thread, so dialogs and activity starts are allowed here.
                switch (result) {
                    case NETWORK_ERROR:
                        OVADialogUtil.create2_3_1bDialog(OVALoginActivity.this, null, null);
                        break;
                    case UNAUTHENICATED_WIFI:
                        OVADialogUtil.create2_3_1aDialog(OVALoginActivity.this, null, null);
                        break;
                    case FIELDS_EMPTY:
                        OVADialogUtil.create2_3_1Dialog(OVALoginActivity.this, null, null);
                        break;
                    case OVA3_ANDROID_ID_AND_MAC_MISMATCH:
                        displayLoginError(getString(R.string.device_not_valid_title),
                                getString(R.string.device_not_valid_message));
                        break;
                    case SIM_MISMATCH:
                        OVADialogUtil.create2_0aDialog(OVALoginActivity.this, null, null);
                        break;
                    case TURN_ON_WIFI:
                        // TURN_ON_WIFI shows the same dialog as NETWORK_ERROR.
                        OVADialogUtil.create2_3_1bDialog(OVALoginActivity.this, null, null);
                        break;
                    case OK_UPDATE_DEVICEID:
                        // There is no break: after starting the device id upload, control falls
                        // into OK, so both results go on to handlePostLoginSuccess.
                        updateUserDeviceId();
                    case OK:
                        handlePostLoginSuccess();
                        break;
                    case OVA3_ANDROID_ID_AND_MAC_NOT_STORED:
                        // Marks activation as in progress and passes the credentials and number to
                        // the activation screen; finish then removes this activity from the back
                        // stack.
                        OVAPreferences.setBooleanPreference(OVALoginActivity.this, "pref_in_ova3_activation", true);
                        OVAPreferences.setStringPreference(OVALoginActivity.this,
                                "pref_ova3_presentation_number_to_activate", presentationNumber);
                        Intent activateAccountIntent = new Intent(OVALoginActivity.this, OVA3ActivateAccountActivity.class);
                        activateAccountIntent.putExtra(OVA_USERNAME, getUsername());
                        activateAccountIntent.putExtra(OVA_PASSWORD, getPassword());
                        activateAccountIntent.putExtra(PRESENTATION_NUMBER, presentationNumber);
                        startActivity(activateAccountIntent);
                        finish();
                        break;

                    default:
                        // Reached by BAD_CREDENTIALS and UNKNOWN: a generic error dialog, plus a
                        // locate-service request to check the device time.
                        OVADialogUtil.create2_3Dialog(OVALoginActivity.this, null, null);
                        LocateServiceUtil.contactLocateService(OVALoginActivity.this, LocateServiceUtil.Operation.CHECK_DEVICE_TIME);
                }
            }
        }.setProgressDialog(this, getString(R.string.zalbera_login_title),
                getString(R.string.login_message)).execute(getUsername(),
                getPassword());
    }

    /**
     * Copies each named asset into the app's private files under the same name, replacing any
     * existing file. A failure on one file is logged and the loop moves on to the next. It is
     * called from the login task's background thread.
     */
    public static void copyDialingDefaults(Context context) {

        //Copy the bundled dialing defaults from the assets to local storage
        AssetManager am = context.getAssets();
        // Declared outside the loop and reassigned for each file, so the finally block closes that
        // iteration's streams.
        InputStream is = null;
        FileOutputStream os = null;

        for(String filepath : new String[] {"default.json","emergencies.txt","aos_settings_live.json","en_au.json", "en_hk.json", "en_hk.json", "en_nz.json", "en_sg.json", "en_uk.json", "en_us.json","ja_jp.json", "ko_kr.json"}) {
            try {
                is = am.open(filepath);
                os = context.openFileOutput(filepath, Context.MODE_PRIVATE);
                int b;
                // read returns the number of bytes read or -1 at the end, so only b bytes are
                // written each pass; a short last chunk is copied exactly.
                byte[] buff = new byte[8048];
                while ((b = is.read(buff)) != -1) {
                    os.write(buff, 0, b);
                }

                os.flush();
            } catch (Exception e) {
                Log.e("BTVoiceApps","Could not copy local file from assets: " + filepath,e);
            } finally {
                // Errors while closing are swallowed so that one file cannot stop the rest from
                // copying.
                try {
                    os.close();
                    is.close();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * With readAgain true the defaults from preferences_ova are applied on every call; as Android
     * does, keys that already have a value keep it.
     */
    protected void handlePostLoginSuccess() {
        PreferenceManager.setDefaultValues(mApp, R.xml.preferences_ova, true);

        new VisibleProgressAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    User loggedInUser = mApp.getPlatform().getUser();

                    // The SIP account is configured off the UI thread from the logged-in user's
                    // SIP username and password.
                    mApp.configureSip(loggedInUser.getSipUsername(), loggedInUser.getSipPassword());
                }
                catch (Exception x) {
                    Log.e("BTVoiceApps", "Could not perform post-login processing.", x);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // On failure the generic error dialog appears and the user stays on the login
                // screen.
                if (!result)
                    OVADialogUtil.create2_3Dialog(OVALoginActivity.this, null, null);
                else {
                    // Login bootstrap and alarm scheduling happen before navigating away.
                    mApp.bootstrapLogin();
                    refreshAndReschedule();

                    // If we're in setup, start adding a phone.
                    // Otherwise, start the dialer activity.
                    if (OVAPreferences.getBooleanPreference(OVALoginActivity.this, "pref_in_setup", true)) {
                        // A missing pref_in_setup counts as true, so the user is sent to add a
                        // phone; CLEAR_TOP removes activities above an existing AddPhoneActivity.
                        Intent i = new Intent(OVALoginActivity.this, AddPhoneActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    else {
                        // The dialer is started by an implicit action, limited to this app's own
                        // package so only its component can receive it.
                        Intent i = new Intent();
                        i.setAction("com.bt.voiceapps.core.DIALER");
                        i.setPackage(OVALoginActivity.this.getPackageName());
                        startActivity(i);
                    }

                    // Both branches finish the login activity so Back does not return to it.
                    finish();
                }
            }
        }.setProgressDialog(OVALoginActivity.this, getString(R.string.zalbera_login_title),
                getString(R.string.retrieving_messages)).execute();
    }

    /**
     *
     * Redirects the user to a reset password screen on the web
     */
    private void handleResetPassword() {
        // Opens the forgot-password URL from string resources; no credentials are passed.
        WebURLHandler.invoke(this, getString(R.string.url_forgot_password));

    }

    /**
     * Shows an alert with a single OK button that cancels it; used only for the OVA3 device
     * mismatch result.
     */
    private void displayLoginError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton(
                R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        new Thread() {
                            public void run() {
                            }

                        }.start();
                        dialog.cancel();
                    }
                }).create();

        alert.show();
    }

    private String getUsername() {
        // Only a leading plus is removed, and it is escaped because replaceFirst takes a regex:
        // "+15550100" becomes "15550100".
        String userNameStr = ((EditText) findViewById(R.id.username)).getText().toString();
        if (userNameStr != null && userNameStr.startsWith("+")) {
            userNameStr = userNameStr.replaceFirst("\\+", "");
        }
        Log.d("BTVoiceApps", "*** Returning username: " + userNameStr);
        return userNameStr;
    }

    protected String getPassword() {
        // Returned exactly as typed, without trimming.
        return ((EditText) findViewById(R.id.password)).getText().toString();
    }

    public void refreshAndReschedule() {
        // (Re)schedule alarm.
        Log.d("BTVoiceApps", "OVALoginActivity - Alarm Refresh");
        // Schedules a one-off refresh alarm and then a repeating one every
        // ALARM_REFRESH_INTERVAL_MILLIS.
        OVAAlarmScheduler.scheduleSingleAlarm(this, OVAAlarmScheduler.ALARM_TYPE_REFRESH, 0, null);
        OVAAlarmScheduler.scheduleRepeatingAlarm(this, OVAAlarmScheduler.ALARM_TYPE_REFRESH, ALARM_REFRESH_INTERVAL_MILLIS, null);
    }

    private void updateUserDeviceId() {
        // Runs without a progress dialog and nothing waits for it; it sends the device info stored
        // during validation, and a failure is only logged.
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    Log.d("BTVoiceApps", "*** Updating OVA 3 user's device id and MAC address");
                    mApp.getPlatform().modifyDeviceInfo(DeviceIdUtil.makeFromPreferences(OVALoginActivity.this));
                } catch (Exception x) {
                    Log.e("BTVoiceApps", "Could not update OVA3 user's device id");
                }
                return null;
            }
        };
        task.execute();
    }
}
