package com.bt.voiceapps.core.common;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.handlers.CallHandlerPreprocessor;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.service.AlarmScheduler;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.zalbera.pnu.PhoneNumberFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Application class responsible for integrating different components
 *
 */
public class VoiceApplication extends Application {

    private SimpleDateFormat mZuluDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    // notification
    public static final int LOGIN_NOTIFICATION_ID = 1;
    private static final int NEW_MESSAGE_NOTIFICATION_ID = 123;

    // static
    /**
     * The implementation of VoicePlatform in use
     */
    protected static VoicePlatform mPlatform;
    private static DBAdapter mDB;

    /**
     * Public constructor.
     */
    public VoiceApplication() {
        super();
        // Formats in UTC so that the literal 'Z' suffix matches the printed time.
        mZuluDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The lists are created here, before onCreate runs, so register and notify calls never see
        // null lists.
        mObserverHandlers = new ArrayList<Handler>();
        mDevicesHandlers = new ArrayList<Handler>();
    }

    /**
     * Restores the user session and listens for shared preference changes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bootstrapLogin();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                            final String key) {
                        Map<String, ?> keys = sharedPreferences.getAll();
                        for (Map.Entry<String, ?> entry : keys.entrySet()) {
                            if (entry.getKey().equals(key)) {
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Return the shared instance of the SQLite database adapter, creating it on first use.
     *
     * @return an instance of the SQLite database adapter.
     */
    public DBAdapter getDBAdapter() {
        // Locking on the class makes concurrent first calls share one adapter. mDB is static, so
        // the same adapter is returned for the life of the process.
        synchronized (DBAdapter.class) {
            if (mDB == null) {
                mDB = new DBAdapter(this);
            }
            return mDB;
        }
    }


    /**
     * Sets a VoicePlatform implementation. A null name selects the mock platform.
     *
     * @param name name of the VoicePlatform implementation
     * @return The implementation of VoicePlatform which will be used in the
     * application.
     */
    public VoicePlatform setPlatform(final String name) {
        // Only a null name creates a platform. Any other name returns the current mPlatform
        // unchanged, which may be null.
        if (name == null) {
            mPlatform = new MockPlatform(getApplicationContext());
        }
        return mPlatform;
    }

    /**
     * Get current {@link VoicePlatform} instance
     *
     * @return Implementation of VoicePlatform, or null if none is available
     * @throws NetworkConnectivityException if no network is available
     */
    public VoicePlatform getPlatform() {
        // This check runs before the cached instance is returned, so every call throws without a
        // network even when a platform already exists.
        if (NetworkUtil.isNetworkAvailable(this) == false) {
            throw new NetworkConnectivityException();
        }
        return mPlatform != null ? mPlatform
                : setPlatform(Preferences.getStringPreference(this, "pref_platform", null));
    }

    /**
     * Discard the current {@link VoicePlatform} instance.
     *
     * Called when user logs out.
     */
    public void discardPlatform() {
        if (mPlatform != null) {
            // Media is removed before logout, while the platform is still in use. The field is
            // cleared last so the next getPlatform creates a fresh instance.
            mPlatform.removeAllMedia();
            mPlatform.logout();
            mPlatform = null;
        }
    }

    /**
     * Determine if the device is in airplane mode by checking the Settings.System constant for
     * AIRPLANE_MODE_ON. If the value is '1' (on), this method throws
     * {@link NetworkConnectivityException}
     *
     * @throws com.bt.voiceapps.core.common.NetworkConnectivityException If airplane mode is
     *                                                                   on
     */
    public void checkForAirplaneMode() {
        String value = Settings.System.getString(getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON);
        // A missing setting reads as null and counts as off; only the exact string "1" counts as
        // on.
        boolean isAirplaneModeOn = "1".equals(value);

        if (isAirplaneModeOn) {
            // The toast is shown from the main thread, whichever thread runs the check.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(VoiceApplication.this, getString(R.string.airplane_mode_on), Toast.LENGTH_SHORT).show();
                }
            });
            throw new NetworkConnectivityException();
        }
    }

    /**
     * Determine whether the user has previously logged in (then) Returns true
     * if username/password stored in shared preferences, false otherwise *
     * NOTE: It doesn't send login request to backend
     *
     * @return true if user login credentials exist, else returns false
     */
    public boolean hasLoggedIn() {
        String username = getUsername();
        String password = getPassword();

        // This only checks that both values are present; empty strings still count. No request is
        // sent.
        return username != null && password != null;
    }

    /**
     * Returns user's last login username
     *
     * @return the username
     */
    public String getUsername() {
        String username = Preferences.getStringPreferenceDecrypted(this, "username",
                null);
        if (username != null && username.startsWith("+")) {
            username = username.replaceFirst("\\+", "");
        }
        return username;
    }

    /**
     * Returns the user's last login password in plain text
     *
     * @return the password
     */
    public String getPassword() {
        return Preferences.getStringPreferenceDecrypted(this, "password", null);
    }


    /**
     * Save user's encrypted credentials in shared preferences
     *
     * @param platform to store preference
     * @param username the username
     * @param password the password
     */
    public void saveCredentials(final String platform, String username, final String password) {
        // Usernames are stored with exactly one leading "+", which getUsername strips again. So
        // "12345" is saved as "+12345" and read back as "12345".
        if (username != null && !username.startsWith("+")) {
            username = "+".concat(username);
        }
        Preferences.setStringPreferenceEncrypted(this, "username", username);
        Preferences.setStringPreferenceEncrypted(this, "password", password);
        Preferences.setStringPreference(this, "pref_platform", platform);
    }

    /**
     * Clear the stored password and platform from shared preferences
     */
    public void clearCredentials() {
        // The username stays stored, but without the password hasLoggedIn returns false.
        Preferences.removePreferences(this,
                new String[]{"password", "pref_platform" });
    }

    /**
     * Logs out current user and removes confidential preferences
     */
    public void signOff() {
        clearNotifications();
        clearCredentials();

        // Restricting the broadcast to this package keeps the logout action inside the app.
        Intent broadcastIntent = new Intent().setPackage(getPackageName());
        broadcastIntent.setAction("com.bt.voiceapps.core.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);
        // Failures here are logged and swallowed, so the registration controller is still stopped
        // and the platform still discarded.
        try {
            Preferences.removeConfidentialPrefs(this);
        } catch (Exception e) {
            Log.e("BTVoiceApps", "Could not reset database or remove prefs.", e);
        }
        RegistrationStateController.stop(this);
        // Once mPlatform is cleared, the next getPlatform builds an instance from pref_platform,
        // which clearCredentials has already removed.
        discardPlatform();
    }

    /**
     * Closes database
     */
    @Override
    public void onTerminate() {
        getPlatform().closeDatabase();
        unregisterReceivers();
        AlarmScheduler.cancelScheduledType(this, AlarmScheduler.ALARM_TYPE_REFRESH);
        super.onTerminate();
    }

    /**
     * Registers a receiver for the app's own broadcasts. From Android 13 it is registered as not
     * exported, so other apps cannot send to it.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Resize given image byte array as per the given width & height
     *
     * @param image     the encoded image
     * @param newWidth  the target width
     * @param newHeight the target height
     * @return the resized bitmap, or null if the image could not be decoded
     */
    public static Bitmap getResizedBitmap(final byte[] image, final int newWidth,
            final int newHeight) {
        Bitmap bitmapOrg = BitmapFactory.decodeByteArray(image, 0, image.length);

        // decodeByteArray returns null for data it cannot decode, and the null is passed on to the
        // caller.
        if (bitmapOrg == null) {
            return null;
        }

        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();

        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        // Width and height are scaled independently, so the aspect ratio is not kept. For example,
        // 200x100 resized to 50x50 uses factors 0.25 and 0.5.
        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

        return resizedBitmap;
    }

    /**********
     * Observer interface to interact with UI. **********
     */
    public final static int INFORMATION_UPDATED = 871278;
    public final static int DEVICE_INFO_UPDATED = 871279;

    private List<Handler> mObserverHandlers;
    private List<Handler> mDevicesHandlers;

    /**
     * Register an observer
     */
    public void registerObserver(final Handler observer) {
        mObserverHandlers.add(observer);
    }

    /**
     * Un-register an observer
     */
    public void unregisterObserver(final Handler observer) {
        mObserverHandlers.remove(observer);
    }

    /**
     * Notify to all observers when there is change in the back-end.
     */
    public void notifyObserversOfChange() {
        for (Handler handler : mObserverHandlers) {
            handler.sendEmptyMessage(INFORMATION_UPDATED);
        }
    }

    /**
     * Register an observer
     * Used For Devices
     */
    public void registerObserverForDevices(final Handler observer) {
        mDevicesHandlers.add(observer);
    }

    /**
     * Un-register an observer
     * Used For Devices
     */
    public void unregisterObserverForDevices(final Handler observer) {
        mDevicesHandlers.remove(observer);
    }

    /**
     * Notify to all observers when there is change in the back-end. *
     * Used for Devices
     */
    public void notifyObserversOfDevicesChange() {
        for (Handler handler : mDevicesHandlers) {
            handler.sendEmptyMessage(DEVICE_INFO_UPDATED);
        }
    }

    /**
     * Shows notification in notification bar when there is a missed call or new
     * message. Notifies only when app preference for notification is enabled
     *
     * @param title                   the title
     * @param text                    the text message
     * @param intent                  the intent
     * @param count                   number count used to show number next to icon in
     *                                notification bar
     * @param overridePrefSetting     set true to enforce notification regardless of
     *                                notification preference setting
     * @param notificationWithoutLogin show this message whether or not there is a user logged in
     */
    public void notifyUser(final String title, final String text, final Intent intent,
            final int count, final boolean overridePrefSetting,
            final boolean notificationWithoutLogin) {
        // When overridePrefSetting is true, the pref_notifications check is skipped entirely.
        if (!overridePrefSetting) {
            boolean prefNotifications =
                    Preferences.getBooleanPreference(this, "pref_notifications", false);
            if (!prefNotifications) {
                return;
            }
        }

        NotificationManager notificationMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();

        boolean prefSound = Preferences
                .getBooleanPreference(this, "pref_notification_sound", true);
        boolean prefVibrate = Preferences
                .getBooleanPreference(this, "pref_notification_vibrate", true);

        // Only play sound/vibrate if the count is higher than last time
        if (Preferences.getIntegerPreference(getApplicationContext(),
                "pref_messages_last_unread_count", 0) < count) {
            sendNotification(title, text, intent, count, notificationWithoutLogin, notificationMgr,
                    icon, when, prefSound, prefVibrate);
        } else {
            sendNotification(title, text, intent, count, notificationWithoutLogin, notificationMgr,
                    icon, when, false, false);
        }

        // Stored on every call that passes the preference check, even when the login check later
        // suppresses the notification, so repeating the same count stays silent. When
        // pref_notifications is off, the early return leaves the stored count untouched.
        Preferences.setIntegerPreference(getApplicationContext(),
                "pref_messages_last_unread_count", count);
    }

    private void sendNotification(final String title, final String text, final Intent intent,
            final int count, boolean ignoreLoginCheck, NotificationManager notificationMgr, int icon,
            long when, boolean prefSound, boolean prefVibrate) {
        // create a notification item w/ given icon, title and it's current time
        Notification notification = new Notification(icon, title, when);
        // The assignment replaces any other flags; the notification is removed when the user taps
        // it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        if (prefSound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (prefVibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Lights are requested regardless of the sound and vibrate preferences.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        Context context = getApplicationContext();

        PendingIntent contentIntent = PendingIntent.getActivity(VoiceApplication.this,
                0, intent, 0);

        // Show number with icon on notification bar
        if (count >= 0) {
            notification.number = count;
        }

        notification.setLatestEventInfo(context, title, text, contentIntent);

        // only show the notification if the user has logged in on this device
        if (ignoreLoginCheck || hasLoggedIn()) {
            // A single fixed id means each notification replaces the previous one, and
            // clearNotifications cancels it by the same id.
            notificationMgr.notify(NEW_MESSAGE_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Cancels the new message notification in the notification bar.
     */
    public void clearNotifications() {
        NotificationManager notificationMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(NEW_MESSAGE_NOTIFICATION_ID);
    }

    /**
     * Registers content observers used for monitoring changes on the
     * contacts database.
     */
    public void registerReceivers() {
        // Contact observers are registered only for a user with stored credentials.
        if (hasLoggedIn()) {
            ContactManager.getInstance().registerContentObserver(VoiceApplication.this);
        }
    }

    /**
     * Unregisters content observers monitoring changes on the
     * contacts database.
     */
    public void unregisterReceivers() {
        ContactManager.getInstance().unregisterContentObserver(this);
    }

    /**
     * Restore user session by registering receivers if the user has logged in.
     */
    public void bootstrapLogin() {
        if (hasLoggedIn()) {
            registerReceivers();
        }
    }

    /**
     * Configures SIP service identity with username and password
     *
     * @param username SIP account username
     * @param password SIP account password
     */
    public void configureSip(final String username, String password) {

        // Stubbed test of manual failed registration, make the password blank so it doesn't work
        if (getResources().getBoolean(R.bool.stub_fail_registration)) {
            Log.d("BTVoiceApps", "Fail registration stub = true");
            password = "";
        }

        String server = getDefaultSipServer();
        Log.d("BTVoiceApps", ">>> Will connect to server " + server + " as " + username);
        LinphoneFacade.configureSip(this, username, password, server);
    }

    /**
     * Gets default SIP server to register with
     *
     * @return A default SIP server
     */
    public String getDefaultSipServer() {
        return getString(R.string.prefs_sip_server);
    }

    // Caller ID to display in incoming call intent
    private String mCallerId;

    /**
     * Gets callerId value set from formatter function or unknown in case it's
     * null
     *
     * @return The SIP Caller ID or Unknown caller
     */
    public String getCallerIdValue() {
        // Until setCallerId has been called, the localized unknown-caller text is returned.
        return mCallerId == null ? getString(R.string.unknown_caller) : mCallerId;
    }

    /**
     * Sets CallerID value
     *
     * @param callerId Raw CallerID value
     */
    public void setCallerId(final String callerId) {
        try {
            // If the formatter throws on the raw value, the value is stored through cleanupPhone
            // instead.
            PhoneNumberFormatter pnf = new PhoneNumberFormatter(callerId);
            mCallerId = pnf.getFormatted();
        } catch (Exception e) {
            Log.w("BTVoiceApps", "Could not format callerid " + callerId);
            mCallerId = cleanupPhone(callerId);
        }

    }

    /**
     * Returns a new instance of {@link CallHandlerPreprocessor}
     *
     * @return the preprocessor
     */
    public CallHandlerPreprocessor getCallHandlerPreprocessor() {
        return new CallHandlerPreprocessor();
    }

    private String cleanupPhone(final String phone) {
        // Removes a "tel:" prefix, dashes and all whitespace. For example, "tel:020 123-456"
        // becomes "020123456".
        String cleaned = phone;
        if (cleaned.startsWith("tel:")) {
            cleaned = cleaned.substring(4);
        }
        if (cleaned.contains("-")) {
            cleaned = cleaned.replace("-", "");
        }
        cleaned = cleaned.replaceAll("\\s", "");
        return cleaned;
    }
}
