/*
 * End-to-end Robolectric tests of what sets the app's background work going. Each test signs in
 * against the local StubServer, then fires a scheduled alarm, delivers a connectivity or boot
 * broadcast, or changes window focus. It then polls until the effect shows in preferences,
 * platform data, notifications, dialogs or SIP registration. Changes made "from the web" go
 * straight to the server's REST API under a token of their own, so the app learns of them only
 * through its own refresh. Tests that change shared server state put it back in finally blocks.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.service.AlarmScheduler;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.view.MainTabActivity;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.service.OVAAlarmScheduler;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.view.OVALoginActivity;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.Host;
import stub.ManagedDialogs;
import stub.server.StubServer;

/** The app's background work, driven from what starts it: its alarms, the connectivity broadcast, focus, boot, analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ManagedDialogs.class, ManagedDialogs.Tabs.class})
public class BackgroundTest {

    // OVA2 account metadata, put back after the OVA3 tests. Single quotes keep it valid inside the
    // outer JSON string that carries it.
    private static final String OVA2 = "{'product':'ova2','firstTimeSetupComplete':'TRUE','supportEmail':'support@example.com'}";
    // The Android id and SIM serial that signInOva3 gives this phone. ova3() binds the account to
    // the same pair, so the device check passes until the account names another id.
    private static final String ANDROID_ID = "a1b2c3d4e5f60708", SIM = "8944100000000000001";
    // Broadcast action the app sends to start a location check; sent() looks for it after
    // connectivity changes.
    private static final String LOCATION_CHECK = "com.bt.voiceapps.core.LOCATION_CHECK";

    // Every service run during a test, kept so that servicesDown can destroy each one.
    private final List<Service> services = new ArrayList<>();

    @BeforeClass
    public static void server() {
        // Started once for the class, before any test signs in or calls web().
        StubServer.start();
    }

    /** A new process: the app's singletons that hold the last test's application, database, session or SIP state start afresh. */
    @Before
    public void freshProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void servicesDown() {
        // Services are destroyed in the order they were started, then Host.settle runs before the
        // next test begins.
        for (Service s : services) s.onDestroy();
        Host.settle();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs the services the app has started, as Android does. */
    void runServices() {
        // Takes services from Host.service() until it returns null and keeps each one for
        // teardown. A service started while this loop runs is taken too.
        for (Service s; (s = Host.service()) != null; ) services.add(s);
    }

    /** The alarm of this type that the app has set, as the alarm manager holds it. */
    static ShadowAlarmManager.ScheduledAlarm alarm(int type) {
        // Matches alarms on the EXTRA_ALARM_TYPE extra of each saved PendingIntent. -1 marks a
        // missing extra, so an untyped alarm never matches a real type. The first match wins; null
        // means none is set.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra(AlarmScheduler.EXTRA_ALARM_TYPE, -1) == type) return a;
        return null;
    }

    /** The alarm goes off: its broadcast reaches the app, and Android runs the services the app then starts. */
    void fire(int type) {
        // Fails at once when the app never set this alarm, rather than broadcasting nothing.
        ShadowAlarmManager.ScheduledAlarm a = alarm(type);
        assertNotNull("alarm " + type + " is set", a);
        // The alarm's own saved intent is delivered, so the app gets exactly what the alarm
        // manager would send.
        Host.broadcast(shadowOf(a.operation).getSavedIntent());
        runServices();
    }

    static void await(String what, BooleanSupplier done) {
        // Polls for up to 8 seconds, calling Host.settle between checks, and fails with the given
        // message on timeout.
        for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail(what);
            Host.settle();
        }
    }

    /** The account changed from elsewhere (the web portal) on the stand-in Zalbera platform. */
    static void web(String method, String path, String json) throws Exception {
        // Logs in with xAuth credentials in the Authorization header to get a token separate from
        // the app's session.
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:8089/zalbera/login").openConnection();
        login.setRequestMethod("POST");
        login.setRequestProperty("Authorization", "OAuth x_auth_username=\"441632960100\", x_auth_password=\"zalbera1\"");
        // The reply is form-encoded and begins with oauth_token=. The regex keeps only that first
        // value and leaves it as sent, not percent-decoded.
        String token = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("^oauth_token=([^&]*).*", "$1");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/zalbera/services/ras/serviceApp/" + path).openConnection();
        c.setRequestMethod(method);
        // The request carries the token alone, with no OAuth signature.
        c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // Backticks become double quotes, so callers can write JSON inside Java strings
                // without escaping.
                out.write(json.replace('`', '"').getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status below 300 passes; otherwise the message names the method, path and code.
        assertTrue(method + " " + path + " " + c.getResponseCode(), c.getResponseCode() < 300);
    }

    /** The account's product and the phone it is bound to, as the platform keeps them. */
    static void account(String meta) throws Exception {
        // The metadata travels as one JSON string in the user's addressLine1 field.
        web("PUT", "users/zu1", "{`addressLine1`:`" + meta + "`}");
    }

    /** Signs in to an OVA3 account bound to this phone (its Android id and SIM). */
    static Activity signInOva3() throws Exception {
        // The Android id and SIM are set before sign-in, so what the phone reports matches the
        // deviceId and sim in ova3().
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(SIM);
        account(ova3(ANDROID_ID));
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        assertTrue(tabs instanceof OVAMainTabActivity);
        // An OVA3 sign-in must turn on the ova3_check_id feature, which the device-check tests
        // rely on.
        assertTrue(FeatureManager.getFeatureManager(app()).isFeatureEnabled("ova3_check_id"));
        return tabs;
    }

    static String ova3(String androidId) {
        return "{'product':'ova3','firstTimeSetupComplete':'TRUE','supportEmail':'support@example.com','deviceId':'" + androidId + "','sim':'" + SIM + "'}";
    }

    /** The screen is left and comes back (another app in front, then the user returns). */
    static void leaveAndReturn(Activity activity) {
        // Pausing and then resuming runs the tabs' onPause and onResume. This is where a dialog
        // left for the resume appears and the clock check runs.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        Host.settle();
    }

    /** The dialog over the screens, and whether it shows. */
    static AlertDialog shownDialog() {
        // The latest dialog stays known after it is dismissed, so isShowing is checked too; null
        // means none is on screen.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static Intent connectivity(int type) {
        // A CONNECTIVITY_ACTION intent carrying a connected NetworkInfo of the given type, as a
        // network change sends.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Whether the app has broadcast this since the last look. */
    static boolean sent(String action) {
        boolean sent = false;
        // Reads all broadcasts since the last clear, then clears them, so each call sees only
        // broadcasts made after the previous one.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent |= action.equals(i.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return sent;
    }

    static boolean hasDevice(VoicePlatform platform, String description) {
        // The cursor is closed in finally, also when a match returns early.
        ObjectCursor<Device> devices = platform.getDevices();
        try {
            for (Device d : devices.makeList()) if (description.equals(d.getDescription())) return true;
            return false;
        } finally {
            devices.close();
        }
    }

    static int callLogs(VoicePlatform platform) {
        // Only the row count is needed, and the cursor is closed in every case.
        ObjectCursor<?> calls = platform.getAllCallLogs(false);
        try {
            return calls.getCount();
        } finally {
            calls.close();
        }
    }

    @Test
    public void refreshAlarmBringsDevicesUserCallLogsAndVoicemailFromThePlatform() throws Exception {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        VoicePlatform platform = ((OVAApplication) tabs.getApplication()).getPlatform();
        // Notifications are switched on, since the refresh is expected to post the voicemail
        // notification.
        prefs().edit().putBoolean("pref_notifications", true).commit();
        // A fresh sign-in has no call history, so any later count above zero came from the
        // refresh.
        assertEquals(0, callLogs(platform));
        // A device and a new first name are made on the server behind the app's back, so only the
        // refresh alarm can bring them in.
        web("POST", "devices/zu1", "{`id`:`tel:+447700900999`,`desc`:`Holiday cottage`}");
        web("PUT", "users/zu1", "{`firstName`:`Alexandra`}");
        try {
            // Before the alarm the new device is unknown locally, which shows that the refresh is
            // what fetches it.
            assertFalse(hasDevice(platform, "Holiday cottage"));
            fire(AlarmScheduler.ALARM_TYPE_REFRESH);
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            await("voicemail notification", () -> {
                // The voicemail notification is found by its ticker text among all posted
                // notifications.
                for (Notification n : shadowOf(nm).getAllNotifications())
                    if (tabs.getString(R.string.notification_ticker).equals(String.valueOf(n.tickerText))) return true;
                return false;
            });
            await("the phone added on the web", () -> hasDevice(platform, "Holiday cottage"));
            await("the name changed on the web", () -> "Alexandra".equals(platform.getUser().getFirstname()));
            await("call history", () -> callLogs(platform) > 0);
        } finally {
            // Runs even when an await fails, so later tests meet the account as it was.
            web("DELETE", "devices/zu1/tel:+447700900999", null);
            web("PUT", "users/zu1", "{`firstName`:`Alex`}");
        }
    }

    @Test
    public void accountCheckAlarmShowsPasswordChangedAndSignsOff() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        // Nothing in the app sets this alarm: it is set here through the app's own scheduler.
        OVAAlarmScheduler.scheduleSingleAlarm(app(), AlarmScheduler.ALARM_TYPE_CHECK_ACCOUNT, 0, null);
        // The check-account alarm must end with the login-again dialog over the tabs.
        fire(AlarmScheduler.ALARM_TYPE_CHECK_ACCOUNT);
        Activity shown = Host.follow(tabs, 2000);
        assertTrue(Host.describe(shown).contains(tabs.getString(R.string.login_again_dialog_title)));
        // Accepting must open the login screen and clear the stored username, which is the
        // sign-off.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.follow(shown, 3000) instanceof OVALoginActivity);
        assertNull(prefs().getString("pref_username_key", null));
    }

    @Test
    public void configAlarmDownloadsDialingRulesEmergencyNumbersAndPlatformSettings() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        // A network operator is set on the phone before the config alarm fires.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("23410");
        // Zero means the dialing rules were never downloaded; the alarm must store a later time.
        assertEquals(0, Preferences.getLongPreference(app(), "pref_dialing_rules_last", 0));
        fire(OVAAlarmScheduler.ALARM_TYPE_DOWNLOAD_LOCALE_DIALING_RULES);
        await("dialing rules", () -> Preferences.getLongPreference(app(), "pref_dialing_rules_last", 0) > 0);
        // A modification time on the environment file shows that the platform settings were
        // written.
        await("platform settings", () -> app().getFileStreamPath(OVAApplication.ENV_FILE).lastModified() > 0);
        // 911 is an emergency number only in the downloaded list (the built-in one has 999 and 112).
        await("emergency numbers", () -> CallHandler.isEmergencyNumber(tabs, "911"));
        // Since 911 now counts as an emergency number, the call is handed to the system dialer as
        // ACTION_DIAL with tel:911.
        CallHandler.makeOutboundCall(tabs, "911");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());
    }

    @Test
    public void deviceCheckOnAnotherPhoneShowsDeviceChangedAndSignsOff() throws Exception {
        try {
            Activity tabs = signInOva3();
            // The server now binds the account to another Android id, so this phone no longer
            // matches.
            account(ova3("0f0f0f0f0f0f0f0f"));
            // The config alarm is what runs the device check here.
            fire(OVAAlarmScheduler.ALARM_TYPE_DOWNLOAD_LOCALE_DIALING_RULES);
            // The check stores a value in SHOW_DIALOG_ON_RESUME instead of showing the dialog at
            // once. The dialog appears only on the next resume.
            await("device check", () -> Preferences.getIntegerPreference(app(), MainTabActivity.SHOW_DIALOG_ON_RESUME, 0) == 10);
            leaveAndReturn(tabs);
            assertTrue(Host.describe(tabs).contains(tabs.getString(R.string.device_not_valid_title)));
            // The negative button signs off: the tabs finish and the stored username is cleared.
            shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            await("signed off", () -> tabs.isFinishing() && prefs().getString("pref_username_key", null) == null);
        } finally {
            // Puts the shared account back to OVA2, so other tests sign in without the device
            // check.
            account(OVA2);
        }
    }

    @Test
    public void idleTabsUnregisterAfterTheAlarmUnlessACallIsUp() throws Exception {
        try {
            Activity tabs = signInOva3();
            // Running the started services brings up SIP so that registration can complete.
            runServices();
            await("registered", RegistrationStateController::isRegistered);
            tabs.onWindowFocusChanged(false);
            ShadowAlarmManager.ScheduledAlarm unregister = alarm(AlarmScheduler.ALARM_TYPE_UNREGISTER);
            // Losing focus sets the unregister alarm 15 * 60000 = 900000 ms ahead, give or take
            // one second.
            assertEquals(15 * 60000L, unregister.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
            tabs.onWindowFocusChanged(true);
            // Regaining focus must cancel that alarm.
            assertNull(alarm(AlarmScheduler.ALARM_TYPE_UNREGISTER));

            tabs.onWindowFocusChanged(false);
            // A call is offered and accepted, so it is up when the next unregister alarm fires.
            LinphoneCall call = LinphoneManager.getLc().offerIncomingCall("\"Bob\" <sip:0777@host>");
            Host.settle();
            LinphoneManager.getLc().acceptCall(call);
            // Advances the main looper fifteen minutes to reach the alarm's time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            fire(AlarmScheduler.ALARM_TYPE_UNREGISTER);
            // With the call up, the alarm is set again at a later time and the phone stays
            // registered.
            await("rescheduled while the call is up", () -> alarm(AlarmScheduler.ALARM_TYPE_UNREGISTER).triggerAtTime > unregister.triggerAtTime);
            assertTrue(RegistrationStateController.isRegistered());

            LinphoneManager.getLc().terminateCall(call);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            // After hang-up the next firing must unregister and then stop LinphoneService.
            fire(AlarmScheduler.ALARM_TYPE_UNREGISTER);
            // A one-element array lets the lambda hand out the stopped-service intent it found.
            Intent[] stopped = new Intent[1];
            await("unregistered, then the SIP service stopped", () -> !RegistrationStateController.isRegistered()
                    && (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
            assertEquals(LinphoneService.class.getName(), stopped[0].getComponent().getClassName());
        } finally {
            account(OVA2);
        }
    }

    @Test
    public void inboundCallingAccountsStayRegisteredWhenIdle() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        // With the OVA2 account signed in by default, losing focus sets no unregister alarm,
        // unlike the OVA3 case above.
        tabs.onWindowFocusChanged(false);
        assertNull(alarm(AlarmScheduler.ALARM_TYPE_UNREGISTER));
    }

    @Test
    public void networkChangeAppliesVoipAvailabilityAndTheLocationCheck() {
        StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        runServices();
        await("registered", RegistrationStateController::isRegistered);
        // Limiting VoIP to WiFi makes a mobile-data change drop the registration and skip the
        // location check.
        prefs().edit().putString("sip_availability", "WiFi").commit();
        Host.broadcast(connectivity(ConnectivityManager.TYPE_MOBILE));
        await("no VoIP over mobile data", () -> !RegistrationStateController.isRegistered());
        assertFalse(sent(LOCATION_CHECK));

        // A WiFi change registers again and sends the location check.
        Host.broadcast(connectivity(ConnectivityManager.TYPE_WIFI));
        await("VoIP over WiFi", RegistrationStateController::isRegistered);
        assertTrue(sent(LOCATION_CHECK));

        // The environment offers an encrypted SBC, as its settings file can say (esipAddress).
        prefs().edit().putString("pref_good_env_sbc_encrypt", "sbc-tls.example").commit();
        // The server's location reply now blocks encryption. The app must record the block and
        // turn TLS and SRTP off.
        StubServer.location().put("blockVoipEncryption", true);
        try {
            Host.broadcast(connectivity(ConnectivityManager.TYPE_WIFI));
            await("encryption blocked here", () -> prefs().getBoolean("pref_block_voip_encryption", false));
            assertFalse(prefs().getBoolean("com.bt.voiceapps.core.linphone.TLS_AND_SRTP", true));
            StubServer.location().put("blockVoipEncryption", false);
            Host.broadcast(connectivity(ConnectivityManager.TYPE_WIFI));
            await("encryption allowed again", () -> prefs().getBoolean("com.bt.voiceapps.core.linphone.TLS_AND_SRTP", false));
            // Once encryption is allowed again, the SIP domain becomes the encrypted SBC address
            // set above.
            assertEquals("sbc-tls.example", prefs().getString("pref_domain_key", null));

            // Blocking VoIP entirely must set the block flag and drop the registration.
            StubServer.location().put("blockVoip", true);
            Host.broadcast(connectivity(ConnectivityManager.TYPE_WIFI));
            await("VoIP blocked here", () -> prefs().getBoolean("pref_block_voip", false));
            await("unregistered", () -> !RegistrationStateController.isRegistered());
        } finally {
            // Server location flags are reset even when an await fails.
            StubServer.location().put("blockVoip", false);
            StubServer.location().put("blockVoipEncryption", false);
        }
    }

    @Test
    public void theTabsTellAWrongPhoneClockAndANetworkChangeMeanwhileStillBlocksVoip() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        runServices();
        assertNull(shownDialog());
        // The server's time is set five hours behind the phone's, which the tabs must report as a
        // wrong phone clock.
        StubServer.location().put("epoch", System.currentTimeMillis() - 5 * 3600 * 1000L);
        StubServer.location().put("blockVoip", true);
        try {
            // The network changes: its receivers run and the location check is under way ...
            app().sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI));
            // A single idle runs the receivers but does not wait for the location check, so the
            // check is still running when the tabs resume.
            shadowOf(Looper.getMainLooper()).idle();
            // ... when the user brings the tabs back, which checks the clock.
            leaveAndReturn(tabs);
            // The VoIP block from the location check and the wrong-time dialog from the resume
            // must both arrive; neither may cancel the other.
            await("VoIP blocked here", () -> prefs().getBoolean("pref_block_voip", false));
            await("wrong time told", () -> Host.describe(tabs).contains(tabs.getString(R.string.wrong_device_time_title)));
        } finally {
            StubServer.location().remove("epoch");
            StubServer.location().put("blockVoip", false);
        }
    }

    @Test
    public void bootIsOnlyLogged() {
        // Logs are cleared so that only this broadcast's messages are searched.
        ShadowLog.clear();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(ShadowLog.getLogsForTag("BTVoiceApps").stream().anyMatch(l -> l.msg.equals("Processing boot event.")));
        // Boot must set no alarm and start no service.
        assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void alarmWithoutATypeStartsNothing() {
        // An alarm broadcast with no EXTRA_ALARM_TYPE extra, aimed at the app's own package; it
        // must start nothing.
        Host.broadcast(new Intent("com.bt.voiceapps.core.AlarmScheduler", Uri.parse("btribbit://alarm/0")).setPackage(app().getPackageName()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void analyticsTagsReachTheAdobeLibrary() {
        // The splash's OMGeneralAppFreshOpen goes out through OmnitureUtils and reaches Adobe as a state.
        com.adobe.mobile.Config.setDebugLogging(true);
        ShadowLog.clear();
        Host.follow(Host.launch(), 2000);
        runServices();
        await("the splash's tag reaches Adobe", () -> adobe("pageName=OMGeneralAppFreshOpen"));
        // Section and Success come from the contextual map that the receiver builds from the
        // broadcast extras.
        assertTrue(adobe("Section=Inlife&Success=true"));
    }

    static boolean adobe(String part) {
        // Only "Request Queued" lines under the ADBMobile tag that contain the given query part
        // count.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("ADBMobile")) if (l.msg.contains("Request Queued") && l.msg.contains(part)) return true;
        return false;
    }
}
