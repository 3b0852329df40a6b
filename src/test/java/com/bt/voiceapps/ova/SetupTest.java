/*
 * Robolectric tests that drive the app's settings, setup and account screens against a stub
 * server, with each test starting in a simulated new process. Helpers sign in, open Settings from
 * the More screen, and click preferences and list rows by key or visible text. They read screens
 * and dialogs back as text, and Host moves the app from one started activity to the next. Job
 * methods run one scenario against an Account, whose accessors read back what the platform stored:
 * the stub server's user record for Zalbera and ARC, and the app's own platform object for the
 * Calabash fixture. Dialog helpers always act on the most recently created dialog, so each press
 * or read targets whatever was shown last.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.utils.Calabash;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.view.AddBridgeActivity;
import com.bt.voiceapps.ova.view.AddPhoneActivity;
import com.bt.voiceapps.ova.view.DeviceAlertSettingsActivity;
import com.bt.voiceapps.ova.view.FindMeFirstActivity;
import com.bt.voiceapps.ova.view.OVALoginActivity;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;
import com.bt.voiceapps.ova.view.ova3.OVA3ActivateAccountActivity;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.Host;
import stub.ManagedDialogs;
import stub.server.StubServer;

/**
 * Settings and account jobs on Zalbera, ARC and Calabash: conference bridges, bridge controls, my
 * contact details, default call route, recents period, reset, SIP settings, first-time setup, OVA3 activation and the OVA3
 * device and SIM binding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ManagedDialogs.class, ManagedDialogs.Tabs.class})
public class SetupTest {

    // The stub server is started once, before any test in the class runs; every test then signs in
    // against it.
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** A new process: the app's singletons that hold the last test's application, database, session or SIP state start afresh. */
    @Before
    public void freshProcess() throws Exception {
        // Drops any default uncaught-exception handler set during the previous test, so it cannot
        // receive this test's exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Host.newProcess();
    }

    /** Time passes on the main thread (delayed posts run), then the app's work settles. */
    static Activity later(Activity current, long millis) {
        // idleFor moves the main looper's clock forward by millis and runs each message posted for
        // that window. Host.follow then gives the app up to a second and returns the activity it
        // ends on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return Host.follow(current, 1000);
    }

    /** Signs in on the login screen and returns the screen the app opens (the login screen itself when it shows a dialog). */
    static Activity signIn(String user, String password) {
        // Launches the app and starts the intent it fires next, waiting up to five seconds; the
        // assertion requires that screen to be the login screen.
        Host.launch();
        Activity login = Host.start(Host.next(5000));
        assertTrue(login instanceof OVALoginActivity);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The press and the wait are in retry, so the binding test can press Sign in again on the
        // same screen after changing the phone's identity.
        return retry(login);
    }

    /** Presses Sign in and runs the app until it opens a screen (followed, returned) or shows a dialog other than its progress. */
    static Activity retry(Activity login) {
        login.findViewById(R.id.btn_login).performClick();
        // Polls by wall-clock time for up to twenty seconds; each turn waits up to 100 ms for the
        // app to fire an intent.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            Intent next = Host.next(100);
            // An intent means sign-in left the login screen: it is started and followed for up to
            // two seconds, and where the app lands is returned.
            if (next != null) return Host.follow(Host.start(next), 2000);
            Dialog d = ShadowDialog.getLatestDialog();
            // A progress dialog only means sign-in is still running, so only another showing
            // dialog ends the loop early. Login is returned so the caller can read that dialog.
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) return login;
        }
        // Reached when twenty seconds pass with neither a new screen nor a non-progress dialog.
        throw new AssertionError("Sign-in hangs");
    }

    static PreferenceActivity settings(String user, String password) {
        // Settings can only be reached from the main tabs, so a sign-in that ends anywhere else
        // fails here.
        assertTrue(signIn(user, password) instanceof OVAMainTabActivity);
        // The intent is limited to the app's own package, so the MORE action resolves within the
        // app.
        Activity more = Host.start(new Intent("com.bt.voiceapps.core.MORE").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        ListView list = more.findViewById(R.id.more_list);
        // Rows are matched by their tag, not their text, and only among views currently laid out
        // as children of the list; every row tagged "Settings" is clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Settings".equals(list.getChildAt(i).getTag())) list.getChildAt(i).performClick();
        // The cast fails if the row opened anything other than a preference screen.
        return (PreferenceActivity) Host.follow(more, 2000);
    }

    // Searches the adapter's items rather than the list's children, so a preference outside the
    // laid-out rows is still found. The click uses a freshly built row view, and the method
    // returns what Host.follow reaches from prefs within idle milliseconds.
    static Activity clickPref(PreferenceActivity prefs, String key, long idle) {
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return Host.follow(prefs, idle);
            }
        }
        throw new AssertionError("No setting " + key);
    }

    // Clicks the first adapter row whose view tree shows exactly text. A long press calls the
    // list's long-click listener directly, so the list must have one. Host.settle then lets the
    // app finish what the click started.
    static void clickRow(ListView list, String text, boolean longPress) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (shows(v, text)) {
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, v, i, a.getItemId(i));
                else list.performItemClick(v, i, a.getItemId(i));
                Host.settle();
                return;
            }
        }
        // Fails the test if no row shows that text, rather than clicking nothing.
        throw new AssertionError("No row " + text);
    }

    // Depth-first search for a TextView whose whole text equals text. A row shown as "Call
    // back\nWork" in one TextView matches only that full string, newline included.
    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    // Flattens every adapter row into one string, each TextView's text followed by '|'. A bridge
    // row with a name and a number gives "Board bridge|+441632960950|", which tests find with
    // contains.
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
        return out.toString();
    }

    // Appends in tree order, parents before their children, each text followed by '|'.
    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Android bringing back the screen under a closed one: the result, then onResume. */
    static void back(Activity under, Activity closed) {
        // The closed screen must already have called finish.
        assertTrue(closed.isFinishing());
        // The closed screen's result goes to the screen underneath first, and onResume is then
        // called directly through Instrumentation. This is the order Android uses when the screen
        // on top goes away.
        Host.result(under, closed);
        new android.app.Instrumentation().callActivityOnResume(under);
        Host.follow(under, 2000);
    }

    // Opens the add screen from the manager's "Add Bridge" row, fills name, number and chair code
    // (empty string for none), and presses add. The add screen is returned so the caller can check
    // whether it finished or is showing an error dialog.
    static Activity addBridge(Activity manager, String name, String number, String chairCode) {
        clickRow(((ListActivity) manager).getListView(), "Add Bridge", false);
        Activity add = Host.follow(manager, 2000);
        ((TextView) add.findViewById(R.id.add_bridge_label_text_box)).setText(name);
        ((TextView) add.findViewById(R.id.add_bridge_number_text_box)).setText(number);
        ((TextView) add.findViewById(R.id.add_bridge_chair_code_text_box)).setText(chairCode);
        add.findViewById(R.id.add_bridge_button).performClick();
        Host.follow(add, 2000);
        return add;
    }


    /** An account and where its platform keeps what the jobs change. */
    static final class Account {
        /**
         * platform is one of "zalbera", "arc" or "calabash". id is used only for Zalbera, as the
         * prefix of the account's media files, and is null for the other accounts.
         */
        final String user, password, platform, id;

        Account(String user, String password, String platform, String id) {
            this.user = user;
            this.password = password;
            this.platform = platform;
            this.id = id;
        }

        boolean arc() {
            return platform.equals("arc");
        }

        /**
         * The stub server's whole entry for this user on this platform, as an untyped Map.
         */
        Map record() {
            return StubServer.user(platform, user);
        }

        /**
         * The "user" entry inside record: the profile fields, such as names, e-mail and metadata.
         */
        Map profile() {
            return (Map) record().get("user");
        }

        /** The Calabash fixture keeps its data in the app: its platform answers for it. */
        static VoicePlatform app() {
            // The application object is cast to VoiceApplication to reach the platform the app is
            // currently using.
            return ((VoiceApplication) RuntimeEnvironment.getApplication()).getPlatform();
        }

        /**
         * For Calabash, builds "name number chaircode;" for each bridge in the app's list. ARC
         * keeps bridges inside the profile's clientMetadata string, and Zalbera in a media file
         * under its id. Callers only search this text with contains.
         */
        String bridges() {
            if (platform.equals("calabash")) {
                StringBuilder out = new StringBuilder();
                for (Bridge b : app().getBridges().makeList())
                    out.append(b.getBridgeName()).append(' ').append(b.getBridgeNumber()).append(' ').append(b.getChaircode()).append(';');
                return out.toString();
            }
            return arc() ? (String) profile().get("clientMetadata") : StubServer.media(id + "/conf_bridge_details");
        }

        /**
         * Calabash's controls are serialised with Gson, so the JSON keys come from the controls
         * object's fields, such as "muteMe". On ARC this returns the same clientMetadata string as
         * bridges.
         */
        String controls() {
            if (platform.equals("calabash")) return new Gson().toJson(app().getBridgeControls());
            return arc() ? (String) profile().get("clientMetadata") : StubServer.media(id + "/conf_bridge_controlls");
        }

        /**
         * String.valueOf turns an absent devices entry into "null" instead of throwing.
         */
        String devices() {
            return String.valueOf(record().get("devices"));
        }

        /**
         * Calabash reads the PIN from the app's settings, ARC from the profile's voicemailConfig
         * map, and Zalbera from the record's vmailPin field.
         */
        String voicemailPin() {
            if (platform.equals("calabash")) return app().getStringSetting(VoicePlatformSetting.VOICEMAIL_PIN);
            return arc() ? (String) ((Map) profile().get("voicemailConfig")).get("pin") : (String) record().get("vmailPin");
        }

        /**
         * The profile field where each platform keeps the app's metadata: clientMetadata on ARC,
         * addressLine1 otherwise. Activation and setup checks search it for device identifiers and
         * the setup flag.
         */
        String metadata() {
            return (String) profile().get(arc() ? "clientMetadata" : "addressLine1");
        }
    }

    // ZALBERA_BRIDGES serves the bridge, controls, contact-details, call-route and SIP tests.
    // ARC_BRIDGES serves both the ARC bridge and controls tests and the ARC reset test. Only
    // Zalbera accounts carry an id.
    static final Account ZALBERA_BRIDGES = new Account("441632960140", "bridges1", "zalbera", "zu5");
    static final Account ZALBERA_RESET = new Account("441632960150", "reset1234", "zalbera", "zu6");
    static final Account ZALBERA_SETUP = new Account("441632960110", "setup1234", "zalbera", "zu2");
    static final Account ZALBERA_OVA3 = new Account("441632960120", "activate1", "zalbera", "zu3");
    static final Account ARC_BRIDGES = new Account("441632960230", "arcbridge1", "arc", null);
    static final Account ARC_SETUP = new Account("441632960210", "arcsetup1", "arc", null);
    static final Account ARC_OVA3 = new Account("441632960220", "arcova3x1", "arc", null);
    static final Account CALABASH = new Account("ova_calabash", "pass1234", "calabash", null);

    /** The Calabash fixture's account as its flags (sh.calaba.prefs) describe it. */
    static void calabash(boolean setupComplete, boolean ova3) {
        // Mode 0 is a private preferences file. commit writes synchronously, so the flags are in
        // place before the sign-in that follows reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(Calabash.CALABASH_PREFS, 0).edit()
                .putBoolean(Calabash.SETUP_IS_COMPLETE, setupComplete).putBoolean(Calabash.IS_OVA3_ACCOUNT, ova3).commit();
    }

    /** Conference bridges: add, the same name again (duplicate), edit the number, rename onto another name (refused), remove; the platform's list follows each step. */
    static void bridgesJob(Account a) {
        // Opens the bridge manager through its preference key, allowing up to three seconds for it
        // to load.
        Activity bridges = clickPref(settings(a.user, a.password), "pref_conference_bridge_details", 3000);
        // "5678#" is digits ending in '#', the chair-code form the refusal test shows is required.
        Activity add = addBridge(bridges, "Board bridge", "+441632960950", "5678#");
        // A successful add closes the add screen and shows a toast.
        assertTrue(add.isFinishing());
        assertEquals("Bridge added", ShadowToast.getTextOfLatestToast());
        // The stored text is also the assertion message, so a failure shows what the platform
        // held.
        assertTrue(a.bridges(), a.bridges().contains("Board bridge") && a.bridges().contains("+441632960950") && a.bridges().contains("5678#"));
        // Returns the add screen's result to the manager and resumes it, which reloads the list
        // checked next.
        back(bridges, add);
        ListView list = ((ListActivity) bridges).getListView();
        assertTrue(rows(list).contains("Board bridge|+441632960950|"));

        // Same name, different number: the duplicate dialog must show, the screen stays open, and
        // the new number never reaches the platform.
        add = addBridge(bridges, "Board bridge", "+441632960951", "");
        assertTrue(Host.describe(add).contains(add.getString(R.string.dialog_duplicate_title)));
        assertTrue(!add.isFinishing() && !a.bridges().contains("+441632960951"));
        // Finished by hand so that back's isFinishing precondition holds.
        add.finish();
        back(bridges, add);

        // A short click opens the edit dialog; the positive button saves it.
        clickRow(list, "Board bridge", false);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_bridge_number_text_box)).setText("+441632960952");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(bridges, 2000);
        assertEquals("Bridge updated", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(list).contains("Board bridge|+441632960952|"));
        // The edit replaces the number rather than adding a second one.
        assertTrue(a.bridges().contains("+441632960952") && !a.bridges().contains("+441632960950"));

        // A rename onto another bridge's name is refused, and the renamed bridge is kept.
        back(bridges, addBridge(bridges, "Sales bridge", "+441632960953", ""));
        // Renames Board bridge to the name of the bridge just added; the check only requires that
        // Board bridge is still stored afterwards.
        clickRow(list, "Board bridge", false);
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_bridge_label_text_box)).setText("Sales bridge");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(bridges, 3000);
        assertTrue(a.bridges(), a.bridges().contains("Board bridge"));

        // A long press asks for confirmation, and neg_button is the first label of the app's
        // dialogs, here the one that deletes.
        clickRow(list, "Board bridge", true);
        press(R.id.neg_button);
        Host.follow(bridges, 2000);
        assertEquals("Bridge deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(!rows(list).contains("Board bridge") && !a.bridges().contains("Board bridge"));
        // Sales bridge is deleted too, so both bridges this job added are removed again; this step
        // has no assertion.
        clickRow(list, "Sales bridge", true);
        press(R.id.neg_button);
        Host.follow(bridges, 2000);
    }

    @Test
    public void conferenceBridgesZalbera() {
        bridgesJob(ZALBERA_BRIDGES);
    }

    @Test
    public void conferenceBridgesArc() {
        bridgesJob(ARC_BRIDGES);
    }

    @Test
    public void conferenceBridgesCalabash() {
        calabash(true, false);
        bridgesJob(CALABASH);
    }

    /** A bridge number must be E.164 and a chairperson code digits ending in '#': nothing is saved otherwise. */
    @Test
    public void bridgeWithBadNumberOrChairCodeIsRefused() {
        Activity bridges = clickPref(settings(ZALBERA_BRIDGES.user, ZALBERA_BRIDGES.password), "pref_conference_bridge_details", 3000);
        // "12345" has no leading '+' and country code, so it is not E.164; the first refusal
        // dialog appears.
        Activity add = addBridge(bridges, "Sales bridge", "12345", "");
        assertTrue(Host.describe(add).contains(add.getString(R.string.dialog_8_8_3_2_title)));
        // The dialog is dismissed so the form can be corrected and submitted again.
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) add.findViewById(R.id.add_bridge_number_text_box)).setText("+441632960953");
        ((TextView) add.findViewById(R.id.add_bridge_chair_code_text_box)).setText("5678");
        add.findViewById(R.id.add_bridge_button).performClick();
        Host.follow(add, 1000);
        assertTrue(Host.describe(add).contains(add.getString(R.string.dialog_8_8_3_1_title)));
        // Both refusals leave the screen open and nothing saved.
        assertTrue(!add.isFinishing() && !ZALBERA_BRIDGES.bridges().contains("Sales bridge"));
    }

    /** Bridge controls: change a key and save (sent to the platform), a key used twice is refused, reset brings the company keys back. */
    static void controlsJob(Account a, String keys, String muteMe) {
        Activity screen = clickPref(settings(a.user, a.password), "pref_conference_bridge_controls", 3000);
        // keys lists the nine fields in CONTROL_IDS order, each followed by a comma; ",*6,*2,..."
        // starts with an empty automatic-volume field. muteMe is the mute_me field's starting
        // value.
        assertEquals(keys, controls(screen));
        ((TextView) screen.findViewById(R.id.mute_me_text_box)).setText("*4");
        screen.findViewById(R.id.save_bridge_controls_button).performClick();
        Host.follow(screen, 2000);
        assertEquals("Bridge controls saved", ShadowToast.getTextOfLatestToast());
        // The platform's copy must now hold the new key under the JSON name muteMe.
        assertTrue(a.controls(), a.controls().contains("\"muteMe\":\"*4\""));
        // Pattern.quote is needed because '*' is a regex metacharacter, and replaceFirst changes
        // only the first match. For Calabash, "1,2,3,..." with muteMe "2" gives "1,*4,3,...",
        // since the first "2" is the mute_me field.
        assertEquals(keys.replaceFirst(Pattern.quote(muteMe), "*4"), controls(screen));

        ((TextView) screen.findViewById(R.id.roll_call_text_box)).setText("*4");
        screen.findViewById(R.id.save_bridge_controls_button).performClick();
        Host.settle();
        assertTrue(Host.describe(screen).contains(screen.getString(R.string.bridge_controls_duplicate_controls_error_dialog_message)));
        // (the Calabash fixture hands the screen its own object, so there the refused edit shows in what it holds)
        if (!a.platform.equals("calabash")) assertTrue(!a.controls().contains("\"rollCall\":\"*4\""));

        // Restore asks for confirmation; neg_button confirms it.
        screen.findViewById(R.id.restore_bridge_controls_button).performClick();
        Host.settle();
        press(R.id.neg_button);
        // After following, another 1.6 seconds of delayed posts run before the fields are read
        // back.
        later(Host.follow(screen, 2000), 1600);
        assertEquals(keys, controls(screen));
        // The platform's copy is back to the starting mute key as well.
        assertTrue(a.controls().contains("\"muteMe\":\"" + muteMe + "\""));
    }

    @Test
    public void bridgeControlsZalbera() {
        // Zalbera and ARC start from the same company keys.
        controlsJob(ZALBERA_BRIDGES, ",*6,*2,*3,*5,*7,*8,*0,*9,", "*6");
    }

    @Test
    public void bridgeControlsArc() {
        controlsJob(ARC_BRIDGES, ",*6,*2,*3,*5,*7,*8,*0,*9,", "*6");
    }

    /** The Calabash fixture starts with the app's default keys. */
    @Test
    public void bridgeControlsCalabash() {
        calabash(true, false);
        controlsJob(CALABASH, "1,2,3,4,5,6,7,9,8,", "2");
    }

    /** With no controls file on the platform and no company keys, the controls are the app's defaults, not blanks (S6). */
    @Test
    public void bridgeControlsWithoutAFileShowTheDefaults() {
        Activity screen = clickPref(settings("441632960160", "nocompany1"), "pref_conference_bridge_controls", 3000);
        // The same nine values the Calabash fixture starts with.
        assertEquals("1,2,3,4,5,6,7,9,8,", controls(screen));
    }

    /** My contact details: the edited names and e-mail address reach the platform and the screen closes; a bad address is refused. */
    static void contactDetailsJob(Account a, String first, String lastNameKey, String emailKey) {
        Activity details = clickPref(settings(a.user, a.password), "pref_ova_contact_details", 2000);
        // first is the forename the platform already holds for the account.
        assertEquals(first, ((TextView) details.findViewById(R.id.ova_my_contact_forename_text_box)).getText().toString());
        ((TextView) details.findViewById(R.id.ova_my_contact_email_text_box)).setText("someone@");
        details.findViewById(R.id.ova_my_contact_button).performClick();
        Host.follow(details, 1000);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(!details.isFinishing());

        ((TextView) details.findViewById(R.id.ova_my_contact_surname_text_box)).setText("Hart");
        ((TextView) details.findViewById(R.id.ova_my_contact_email_text_box)).setText("new.hart@example.com");
        details.findViewById(R.id.ova_my_contact_button).performClick();
        Host.follow(details, 2000);
        assertTrue(details.isFinishing());
        // lastNameKey and emailKey are each platform's field names: lastName and contactEmail on
        // Zalbera, lastname and email on ARC.
        assertEquals("Hart", a.profile().get(lastNameKey));
        assertEquals("new.hart@example.com", a.profile().get(emailKey));
    }

    @Test
    public void myContactDetailsZalbera() {
        contactDetailsJob(ZALBERA_BRIDGES, "Sam", "lastName", "contactEmail");
    }

    @Test
    public void myContactDetailsArc() {
        contactDetailsJob(ARC_BRIDGES, "Ray", "lastname", "email");
    }

    /** Default call route: a saved call-back phone is kept on OK, "Call back" on a chosen phone is stored and shown; recents period: the chosen period is saved. */
    @Test
    public void defaultCallRouteAndRecentsPeriod() {
        PreferenceActivity prefs = settings(ZALBERA_BRIDGES.user, ZALBERA_BRIDGES.password);
        // Seeds a saved call-back route and its label before the dialog is opened.
        Preferences.setStringPreference(prefs, "pref_call_using", "tel:+447700900146");
        Preferences.setStringPreference(prefs, "pref_call_using_label", "Work");
        clickPref(prefs, "pref_call_using", 1000);
        AlertDialog route = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK without a change must keep the seeded route, with the label as the summary.
        route.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("tel:+447700900146", Preferences.getStringPreference(prefs, "pref_call_using", null));
        assertEquals("Work", prefs.findPreference("pref_call_using").getSummary());

        clickPref(prefs, "pref_call_using", 1000);
        // The call-back row shows the call_back string, a newline, and the current label, as one
        // TextView; clicking it opens the list of phones.
        clickRow(route.getListView(), prefs.getString(R.string.call_back) + "\nWork", false);
        AlertDialog phones = (AlertDialog) ShadowDialog.getLatestDialog();
        clickRow(phones.getListView(), "Home\n+447700900145", false);
        route.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The chosen phone is stored with the "tel:" prefix, and its label becomes the summary.
        assertEquals("tel:+447700900145", Preferences.getStringPreference(prefs, "pref_call_using", null));
        assertEquals("Home", prefs.findPreference("pref_call_using").getSummary());

        clickPref(prefs, "pref_recents_filter", 1000);
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is checked at first, matching the stored value "2" that a reset restores.
        assertEquals(2, period.getListView().getCheckedItemPosition());
        clickRow(period.getListView(), "Last 7 days", false);
        // "0" is stored after the negative button is pressed, which shows that the row click alone
        // saves the choice.
        period.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("0", Preferences.getStringPreference(prefs, "pref_recents_filter", null));
    }

    /** SIP settings: unticking mobile-data calls makes SIP Wi-Fi only; the OVA settings offer no echo calibration. */
    @Test
    public void sipSettingsMobileDataCalls() {
        PreferenceActivity prefs = settings(ZALBERA_BRIDGES.user, ZALBERA_BRIDGES.password);
        // null means the OVA settings have no preference with that key.
        assertEquals(null, prefs.findPreference("pref_echo_canceller_calibration_key"));
        CheckBoxPreference mobileData = (CheckBoxPreference) prefs.findPreference("pref_sip_3G");
        assertTrue(mobileData.isChecked());
        // Each click toggles the box and rewrites sip_availability: "WiFi" when unticked, "Always"
        // when ticked.
        clickPref(prefs, "pref_sip_3G", 500);
        assertTrue(!mobileData.isChecked());
        assertEquals("WiFi", Preferences.getStringPreference(prefs, "sip_availability", null));
        clickPref(prefs, "pref_sip_3G", 500);
        assertEquals("Always", Preferences.getStringPreference(prefs, "sip_availability", null));
    }

    /** Reset settings: the extra phone and the old bridge go, the company's bridge and keys come back, the local choices are reset. */
    static void resetJob(Account a, String extraPhone) {
        PreferenceActivity prefs = settings(a.user, a.password);
        // Non-default local choices are set first, so the reset must visibly change them.
        Preferences.setStringPreference(prefs, "pref_recents_filter", "0");
        Preferences.setStringPreference(prefs, "pref_call_using", "tel:" + extraPhone);
        clickPref(prefs, "pref_reset", 1000);
        // neg_button is the Reset label that confirms the dialog.
        press(R.id.neg_button);
        // Reset talks to the platform, so the app gets up to four seconds.
        Host.follow(prefs, 4000);
        // extraPhone is a device the account holds beforehand; the reset removes it and keeps the
        // app's own entry.
        assertTrue(a.devices(), !a.devices().contains(extraPhone) && a.devices().contains("OVA MOBILE APP"));
        assertTrue(a.bridges(), a.bridges().contains("Company bridge") && !a.bridges().contains("Old bridge"));
        assertTrue(a.controls(), a.controls().contains("\"muteMe\":\"*6\""));
        // Local choices return to their defaults: the recents period to "2", and the call route to
        // the call_directly string.
        assertEquals("2", Preferences.getStringPreference(prefs, "pref_recents_filter", null));
        assertEquals(prefs.getString(R.string.call_directly), Preferences.getStringPreference(prefs, "pref_call_using", null));
    }

    @Test
    public void resetSettingsZalbera() {
        resetJob(ZALBERA_RESET, "+447700900150");
        // Zalbera's reset also leaves no "mailto:" device on the account.
        assertTrue(!ZALBERA_RESET.devices().contains("mailto:"));
    }

    @Test
    public void resetSettingsArc() {
        resetJob(ARC_BRIDGES, "+447700900230");
    }

    /** The OVA3 activation: the verification call, three wrong PINs, too many attempts and a new call, the right PIN, done. */
    static Activity activationJob(Account a, String formattedNumberPart) {
        // The phone's identity is set before sign-in, so activation records these values.
        phone("android-id-activated", "8944000000000000120", "02:00:00:00:01:20");
        Activity activate = signIn(a.user, a.password);
        assertTrue(activate instanceof OVA3ActivateAccountActivity);
        activate.findViewById(R.id.btn_call_mobile).performClick();
        Host.follow(activate, 1500);
        // formattedNumberPart is the tail of the account's number as the dialog should show it,
        // such as "900120" for the Zalbera account ending 960120.
        assertTrue(dialogText().contains(activate.getString(R.string.dialog_2_0_2_title)) && dialogText().contains(formattedNumberPart));
        press(R.id.neg_button);
        Host.follow(activate, 3000);
        // Confirming the call reveals the PIN entry layout.
        assertEquals(View.VISIBLE, activate.findViewById(R.id.layout_validate_pin).getVisibility());

        // Each of three wrong PINs gives the invalid-PIN alert and clears the fields.
        for (int i = 0; i < 3; i++) {
            enterPin(activate, "1111");
            assertEquals(activate.getString(R.string.error_ivr_pin_invalid), alert());
            assertEquals("", ((TextView) activate.findViewById(R.id.phone_pin_1)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // After three failures, even "4321", the right PIN, is turned away with the
        // too-many-attempts dialog.
        enterPin(activate, "4321");
        AlertDialog tooMany = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains(activate.getString(R.string.ivr_pin_attempts_max_message)));
        // The positive button asks for a new call, after which the same PIN is accepted.
        tooMany.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(activate, 3000);

        enterPin(activate, "4321");
        Host.follow(activate, 2000);
        assertEquals(View.VISIBLE, activate.findViewById(R.id.layout_done).getVisibility());
        // The metadata must now hold all three identifiers set by phone().
        assertTrue(a.metadata(), a.metadata().contains("android-id-activated") && a.metadata().contains("8944000000000000120")
                && a.metadata().contains("02:00:00:00:01:20"));
        activate.findViewById(R.id.btn_continue).performClick();
        // Continue leads to the add-phone screen on Zalbera and to the main tabs on ARC.
        return Host.follow(activate, 2000);
    }

    /** Zalbera: activation, then an OVA3 account's setup: a phone, the bridge step skipped, and the tabs. */
    @Test
    public void ova3AccountActivationZalbera() {
        Activity addPhone = activationJob(ZALBERA_OVA3, "900120");
        assertTrue(addPhone instanceof AddPhoneActivity);
        // Lets 200 ms of delayed posts run so the screen's intro dialog appears before it is
        // dismissed.
        later(addPhone, 200);
        press(R.id.neg_button);
        ((TextView) addPhone.findViewById(R.id.add_phone_label_text_box)).setText("Desk");
        ((TextView) addPhone.findViewById(R.id.add_phone_number_text_box)).setText("+441632960129");
        addPhone.findViewById(R.id.add_phone_button).performClick();
        Activity bridge = Host.follow(addPhone, 2000);
        assertTrue(bridge instanceof AddBridgeActivity);
        assertTrue(ZALBERA_OVA3.devices().contains("tel:+441632960129"));
        // pos_button skips the bridge step.
        press(R.id.pos_button);
        // The bridge screen's result goes to the add-phone screen, which then opens the main tabs.
        Host.result(addPhone, bridge);
        assertTrue(Host.follow(addPhone, 2000) instanceof OVAMainTabActivity);
        // Defaults to true, so a preference that was never written also fails this check.
        assertTrue(!Preferences.getBooleanPreference(addPhone, "pref_in_setup", true));
    }

    @Test
    public void ova3AccountActivationArc() {
        assertTrue(activationJob(ARC_OVA3, "900220") instanceof OVAMainTabActivity);
    }

    /** Calabash's fixed PINs: 4567 wrong, 3456 too many attempts (a new call), 2345 expired, 1234 right; then done and the tabs. */
    @Test
    public void ova3AccountActivationCalabash() {
        // The second flag makes the fixture treat the account as an OVA3 account, which leads to
        // activation.
        calabash(true, true);
        Activity activate = signIn(CALABASH.user, CALABASH.password);
        assertTrue(activate instanceof OVA3ActivateAccountActivity);
        activate.findViewById(R.id.btn_call_mobile).performClick();
        Host.follow(activate, 1500);
        press(R.id.neg_button);
        Host.follow(activate, 3000);
        enterPin(activate, "4567");
        assertEquals(activate.getString(R.string.error_ivr_pin_invalid), alert());
        ShadowDialog.getLatestDialog().dismiss();
        enterPin(activate, "3456");
        assertTrue(dialogText().contains(activate.getString(R.string.ivr_pin_attempts_max_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(activate, 3000);
        enterPin(activate, "2345");
        assertTrue(dialogText().contains(activate.getString(R.string.dialog_2_0_1a_title)));
        // Dismisses the expired-PIN dialog before the right PIN is entered.
        press(R.id.neg_button);
        enterPin(activate, "1234");
        Host.follow(activate, 2000);
        assertEquals(View.VISIBLE, activate.findViewById(R.id.layout_done).getVisibility());
        activate.findViewById(R.id.btn_continue).performClick();
        assertTrue(Host.follow(activate, 2000) instanceof OVAMainTabActivity);
    }

    /**
     * The OVA3 device and SIM binding at sign-in and at start: another SIM, another phone (ID and MAC), Wi-Fi off for the MAC
     * are refused; this phone goes in; a new SIM is caught at the next start; a new Android ID with the bound MAC is accepted
     * and the platform learns the new ID.
     */
    @Test
    public void ova3DeviceAndSimBinding() {
        // Sign-in with an unbound SIM must be refused; the serial ending 130 accepted below is the
        // bound one.
        phone("android-id-bound", "8944000000000000999", "02:00:00:aa:bb:cc");
        Activity login = signIn("441632960130", "bound1234");
        assertTrue(login instanceof OVALoginActivity);
        assertTrue(Host.describe(login).contains(login.getString(R.string.dialog_2_0a_title)));

        press(R.id.neg_button);
        // Another Android ID and Wi-Fi MAC on the bound SIM: refused with the device-not-valid
        // alert.
        phone("android-id-other", "8944000000000000130", "02:00:00:dd:ee:ff");
        assertEquals(login, retry(login));
        assertEquals(login.getString(R.string.device_not_valid_title), alert());

        ShadowDialog.getLatestDialog().dismiss();
        // A null MAC stands for Wi-Fi off, which is refused with its own dialog.
        phone("android-id-other", "8944000000000000130", null);
        assertEquals(login, retry(login));
        assertTrue(Host.describe(login).contains(login.getString(R.string.dialog_2_3_1b_title)));

        press(R.id.neg_button);
        // Bound ID, MAC and SIM together let sign-in through to the main tabs.
        phone("android-id-bound", "8944000000000000130", "02:00:00:aa:bb:cc");
        assertTrue(retry(login) instanceof OVAMainTabActivity);

        // Only the SIM changes; the next launch catches it with the SIM-not-valid alert.
        phone("android-id-bound", "8944000000000000555", "02:00:00:aa:bb:cc");
        Activity splash = Host.follow(Host.launch(), 2000);
        assertEquals(splash.getString(R.string.sim_not_valid_title), alert());

        // A new Android ID with the bound MAC and SIM is accepted, and the stored metadata must
        // then hold the new ID.
        phone("android-id-new", "8944000000000000130", "02:00:00:aa:bb:cc");
        assertTrue(Host.follow(Host.launch(), 3000) instanceof OVAMainTabActivity);
        String meta = (String) ((Map) StubServer.user("zalbera", "441632960130").get("user")).get("addressLine1");
        assertTrue(meta, meta.contains("android-id-new"));
    }

    /** First-time setup: add a phone, find me first, alert settings, a new voicemail PIN, a bridge; then setup is complete and the tabs open. */
    static void setupJob(Account a, String setupComplete) {
        // setupComplete is the text the platform metadata must hold at the end; it is null for
        // Calabash, which checks a user feature instead.
        Activity addPhone = signIn(a.user, a.password);
        assertTrue(addPhone instanceof AddPhoneActivity);
        // Lets 200 ms pass so each setup screen's intro dialog is shown, checked and dismissed.
        later(addPhone, 200);
        assertTrue(dialogText().contains(addPhone.getString(R.string.dialog_2_5_title)));
        press(R.id.neg_button);
        ((TextView) addPhone.findViewById(R.id.add_phone_label_text_box)).setText("Mobile");
        ((TextView) addPhone.findViewById(R.id.add_phone_number_text_box)).setText("+447700900110");
        addPhone.findViewById(R.id.add_phone_button).performClick();
        Activity findMe = Host.follow(addPhone, 2000);
        assertTrue(findMe instanceof FindMeFirstActivity);
        // The find-me screen must show the phone just added.
        assertTrue(Host.describe(findMe).contains("+447700900110"));

        later(findMe, 200);
        assertTrue(dialogText().contains(findMe.getString(R.string.dialog_2_6_title)));
        press(R.id.neg_button);
        findMe.findViewById(R.id.saveAndContinueButton).performClick();
        Activity alerts = Host.follow(findMe, 2000);
        assertTrue(alerts instanceof DeviceAlertSettingsActivity);
        later(alerts, 200);
        assertTrue(dialogText().contains(alerts.getString(R.string.dialog_2_7_title)));
        press(R.id.neg_button);
        alerts.findViewById(R.id.saveAndContinueButton).performClick();
        // Saving the alerts brings another intro dialog; after it is dismissed, following shows
        // the PIN dialog.
        Host.settle();
        assertTrue(dialogText().contains(alerts.getString(R.string.dialog_2_9_title)));
        press(R.id.neg_button);
        Host.follow(alerts, 1000);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        // Collects every EditText in the PIN dialog in layout order.
        List<EditText> fields = edits(pin.getWindow().getDecorView(), new ArrayList<>());
        if (fields.size() == 3) fields.remove(0).setText("1234");   // the current PIN, asked when it is not the platform's default
        // After any current-PIN field is removed, the first two fields are the new PIN and its
        // confirmation.
        fields.get(0).setText("5678");
        fields.get(1).setText("5678");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity bridge = Host.follow(alerts, 2000);
        assertEquals("5678", a.voicemailPin());

        assertTrue(bridge instanceof AddBridgeActivity);
        assertTrue(dialogText().contains(bridge.getString(R.string.dialog_2_10_title)));
        press(R.id.neg_button);
        ((TextView) bridge.findViewById(R.id.add_bridge_label_text_box)).setText("Team bridge");
        ((TextView) bridge.findViewById(R.id.add_bridge_number_text_box)).setText("+441632960910");
        bridge.findViewById(R.id.add_bridge_button).performClick();
        Host.follow(bridge, 2000);
        assertTrue(a.bridges(), a.bridges().contains("Team bridge"));
        // The bridge screen's result goes to the alerts screen, which then opens the main tabs.
        Host.result(alerts, bridge);
        assertTrue(Host.follow(alerts, 2000) instanceof OVAMainTabActivity);
        if (setupComplete != null) assertTrue(a.metadata(), a.metadata().contains(setupComplete));
        assertTrue(!Preferences.getBooleanPreference(alerts, "pref_in_setup", true));
    }

    @Test
    public void firstTimeSetupZalbera() {
        // Zalbera stores the flag as single-quoted text, while ARC stores a JSON boolean.
        setupJob(ZALBERA_SETUP, "'firstTimeSetupComplete':'TRUE'");
    }

    @Test
    public void firstTimeSetupCalabash() {
        calabash(false, false);
        setupJob(CALABASH, null);
        assertTrue(Account.app().getUser().hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE));
    }

    @Test
    public void firstTimeSetupArc() {
        setupJob(ARC_SETUP, "\"firstTimeSetupComplete\":true");
    }

    // This order fixes the order of values in the string controls() returns.
    static String[] CONTROL_IDS = {"automatic_volume", "mute_me", "roll_call", "participant_count", "mute_participants",
            "record_conference", "lock_conference", "stop_announcement", "end_conference"};

    // Each field is found by name at run time, with "_text_box" added, so "mute_me" resolves to
    // R.id.mute_me_text_box. getIdentifier returns 0 for an unknown name, and the null view then
    // throws.
    static String controls(Activity a) {
        StringBuilder out = new StringBuilder();
        for (String id : CONTROL_IDS)
            out.append(((TextView) a.findViewById(a.getResources().getIdentifier(id + "_text_box", "id", a.getPackageName()))).getText()).append(',');
        return out.toString();
    }

    /** This phone as the binding check reads it: Android ID, SIM serial and Wi-Fi MAC (null: Wi-Fi off). */
    static void phone(String androidId, String sim, String mac) {
        Application app = RuntimeEnvironment.getApplication();
        // Granting READ_PHONE_STATE lets the app read the SIM serial set below.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(sim);
        // A new WifiInfo is installed on each call, so the previous MAC never lingers.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    static void enterPin(Activity a, String pin) {
        int[] ids = {R.id.phone_pin_1, R.id.phone_pin_2, R.id.phone_pin_3, R.id.phone_pin_4};
        // One character per field, so pin must have at least four characters, or substring throws.
        for (int i = 0; i < 4; i++) ((TextView) a.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        a.findViewById(R.id.btn_next).performClick();
        Host.follow(a, 1500);
    }

    static String dialogText() {
        StringBuilder out = new StringBuilder();
        // Reads every text in the latest dialog's window, each followed by '|'.
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    static String alert() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dismissed dialog reads as an empty string; the cast fails if the latest dialog is not
        // an AlertDialog.
        return d.isShowing() ? String.valueOf(shadowOf(d).getTitle()) : "";
    }

    // Depth-first, appending to out and returning it, so the caller can pass a new list inline.
    static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Presses a button of the app's own dialogs (DialogUtil): neg_button is the first label (Continue, OK, Yes, Reset). */
    static void press(int button) {
        // Looks the button up in the latest dialog only; Host.settle then lets the app run what
        // the press started.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.settle();
    }
}
