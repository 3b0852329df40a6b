/*
 * Drives the Settings screen and the screens it opens, as a user would, and checks two things
 * after each action: what the list shows, and what the user's record on StubServer now holds for
 * that platform and login. Host launches each screen, follows the intents it fires and returns the
 * screen left on top. When a child screen finishes, returnTo hands its result back to the screen
 * beneath it. StubServer starts once for the class, and every test gets a server reset and a new
 * app process, so tests can change data without affecting each other. Three account kinds are
 * exercised: zalbera for USER, arc for ARC_USER, and Calabash, whose phones are kept in local
 * preferences.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.ova.view.AddEmailDeviceActivity;
import com.bt.voiceapps.ova.view.AddPhoneActivity;
import com.bt.voiceapps.ova.view.DeviceAlertSettingsActivity;
import com.bt.voiceapps.ova.view.DeviceManagerActivity;
import com.bt.voiceapps.ova.view.FindMeFirstActivity;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;
import com.bt.voiceapps.ova.zalbera.model.ZalberaDevice;
import com.bt.voiceapps.ova.zalbera.view.NotificationDeviceVerificationActivity;
import com.bt.voiceapps.ova.zalbera.view.SMSNotificationActivity;
import com.bt.voiceapps.ova.zalbera.view.SMSNotificationDeviceVerificationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.ManagedDialogs;
import stub.server.StubServer;

/** The Settings screen and the phone, routing, alert, PIN and transcription jobs it starts, on each platform. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ManagedDialogs.class, ManagedDialogs.Tabs.class})
public class SettingsTest {

    // As the server lookups below show, USER's record lives under the "zalbera" platform and
    // ARC_USER's under "arc".
    static final String USER = "441632960177", PASSWORD = "settings1", ARC_USER = "441632960277", ARC_PASSWORD = "arcset77";

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** A new process: the app's singletons that hold the last test's application, database or session start afresh; the servers hold their seed data. */
    @Before
    public void freshProcess() throws Exception {
        StubServer.reset();
        Host.newProcess();
    }

    // ---- what a person does on the screens

    /** Signs in on the login screen the launcher reaches and returns the screen the app opens once signed in. */
    static Activity signIn(String user, String password) {
        // The launcher is followed for up to 2000 to reach the login screen, which the field
        // lookups below then fill in.
        Activity login = Host.follow(Host.launch(), 2000);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Sign-in gets the longest wait in the class, 20000 against 2000 elsewhere. A null intent
        // means nothing was started within that time, and it fails here rather than later in a
        // cast.
        Intent next = Host.next(20000);
        assertNotNull(next);
        return Host.follow(Host.start(next), 1000);
    }

    /** Signs in, then taps Settings on the More tab. */
    static PreferenceActivity openSettings(String user, String password) {
        assertTrue(signIn(user, password) instanceof OVAMainTabActivity);
        // The More screen is started straight from its action, limited to the app's own package so
        // that only the app's activity can resolve it.
        Activity more = Host.start(new Intent("com.bt.voiceapps.core.MORE").setPackage(app().getPackageName()));
        ListView list = more.findViewById(R.id.more_list);
        // Rows are matched by their tag, not their text. If no child carries the "Settings" tag,
        // nothing is clicked and the cast below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Settings".equals(list.getChildAt(i).getTag())) list.getChildAt(i).performClick();
        }
        return (PreferenceActivity) Host.follow(more, 2000);
    }

    /** Taps the setting and returns the screen on top afterwards. */
    static Activity tap(PreferenceActivity settings, String key) {
        // The adapter is walked instead of the visible children, so settings that are off screen
        // are still found. A fresh row view is built with getView for the click. If no key
        // matches, the loop ends in an AssertionError naming the key.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return Host.follow(settings, 2000);
            }
        }
        throw new AssertionError("No setting " + key);
    }

    /** The items of the settings list (their keys), top to bottom, without the category headings. */
    static List<String> items(PreferenceActivity settings) {
        // Category headings are skipped by type. Every other item is cast to Preference, and its
        // key (null for a preference without one) is added in list order.
        List<String> out = new ArrayList<>();
        ListAdapter a = settings.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (!(a.getItem(i) instanceof PreferenceCategory)) out.add(((Preference) a.getItem(i)).getKey());
        }
        return out;
    }

    /** The position of the row of the list that shows the text, or -1. */
    static int row(ListActivity screen, String text) {
        ListAdapter a = screen.getListView().getAdapter();
        // Each row view is built and searched with shows, so the match is against what the row
        // displays, not the adapter's data. The first matching position wins.
        for (int i = 0; i < a.getCount(); i++) if (shows(a.getView(i, null, screen.getListView()), text)) return i;
        return -1;
    }

    // Clicks the first row that shows the text, passing the adapter's item id, then calls
    // Host.settle so the effects of the click, such as a dialog, are in place before the caller
    // reads them.
    static void tapRow(ListActivity screen, String text) {
        ListView list = screen.getListView();
        int i = row(screen, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Host.settle();
    }

    // Calls the list's long-click listener directly with a freshly built row view, so the list
    // must have one set. The dialog it opens is what removeAlert and removePhone go on to use.
    static void pressRow(ListActivity screen, String text) {
        ListView list = screen.getListView();
        int i = row(screen, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Host.settle();
    }

    // Depth-first search: a TextView matches only if it is VISIBLE and its text equals the string
    // exactly, and a group is searched only if it is VISIBLE. A subtitle inside a GONE layout
    // therefore never matches.
    static boolean shows(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The screen on top has closed: Android hands its result to the screen under it, which comes back to the front. */
    static void returnTo(Activity under, Activity closed) {
        // The closed screen must be finishing. Its own starting intent, result code and result
        // data are delivered to the screen beneath, which is then resumed through Instrumentation.
        // Any screen started by the result is followed.
        assertTrue(closed.isFinishing());
        shadowOf(under).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        new Instrumentation().callActivityOnResume(under);
        Host.follow(under, 2000);
    }

    // Returns the most recent dialog shown anywhere, not one tied to a particular screen. Callers
    // therefore read it straight after the action that opens it.
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps one of the two buttons of the app's own dialogs (neg_button is the first, e.g. "Yes"). */
    static void tapDialog(int id, Activity screen) {
        // The button is looked up by id inside the latest dialog, so the dialog's layout must
        // contain that id. Any screen the tap starts is then followed.
        dialog().findViewById(id).performClick();
        Host.follow(screen, 2000);
    }

    // Collects EditText views depth-first in layout order, whatever their visibility, appending
    // them to out and returning it.
    static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Fills the fields of the PIN dialog in order and taps its positive button. */
    static void enterPins(PreferenceActivity settings, String... pins) {
        // The dialog has two fields while the summary reads "Default setting" and three once a PIN
        // has been changed. So the count of pins must match: for example, the first zalbera change
        // passes "5678", "5678", and the later one passes "1111", "1234", "1234".
        AlertDialog d = (AlertDialog) dialog();
        List<EditText> f = fields(d.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(pins.length, f.size());
        for (int i = 0; i < pins.length; i++) f.get(i).setText(pins[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(settings, 2000);
    }

    /** Adds a phone on the add-phone screen that the list's "Add Phone" row opens; once it closes, the list is back in front. */
    static Activity addPhone(ListActivity list, String label, String number) {
        // The assertion ensures the row really opened AddPhoneActivity, rather than follow
        // returning the list itself.
        tapRow(list, "Add Phone");
        Activity add = Host.follow(list, 2000);
        assertTrue(add instanceof AddPhoneActivity);
        ((TextView) add.findViewById(R.id.add_phone_label_text_box)).setText(label);
        ((TextView) add.findViewById(R.id.add_phone_number_text_box)).setText(number);
        add.findViewById(R.id.add_phone_button).performClick();
        // The add screen finishes only when the phone is accepted. Only then is its result handed
        // back. A refused add stays open with its dialog and is returned so the caller can read
        // it.
        Host.follow(add, 2000);
        if (add.isFinishing()) returnTo(list, add);
        return add;
    }

    /** Adds an e-mail address on the screen that the alert list's "Add" opens. */
    static Activity addEmail(ListActivity alerts, String address) {
        // E-mail addresses are added from the add_notification_title view, not from a row in the
        // list.
        alerts.findViewById(R.id.add_notification_title).performClick();
        Activity add = Host.follow(alerts, 2000);
        assertTrue(add instanceof AddEmailDeviceActivity);
        ((TextView) add.findViewById(R.id.add_email)).setText(address);
        add.findViewById(R.id.add_email_button).performClick();
        Host.follow(add, 2000);
        if (add.isFinishing()) returnTo(alerts, add);
        return add;
    }

    /** Taps the alert address and, in its dialog, the choices given (0 voicemail, 1 transcriptions, 2 attach), then OK. */
    static void editAlert(ListActivity alerts, String address, int... choices) {
        tapRow(alerts, address);
        AlertDialog d = (AlertDialog) dialog();
        // Each index is clicked once on the dialog's choice list, toggling that item. For example,
        // choices {1} on a new address turns transcriptions off and leaves voicemail on.
        for (int c : choices) d.getListView().performItemClick(d.getListView().getChildAt(c), c, c);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(alerts, 2000);
    }

    /** Long-presses the alert address, picks "Delete" and confirms. */
    static void removeAlert(ListActivity alerts, String address) {
        pressRow(alerts, address);
        AlertDialog actions = (AlertDialog) dialog();
        // Delete is picked by position, so this depends on the order of the action list. settle
        // lets the confirmation dialog appear before tapDialog reads the latest dialog.
        actions.getListView().performItemClick(actions.getListView().getChildAt(1), 1, 1);
        Host.settle();
        tapDialog(R.id.neg_button, alerts);
    }

    /** Taps "Press any key to answer" in the phone's edit dialog, then OK. */
    static void editPhoneKeyToAnswer(ListActivity phones, String label) {
        tapRow(phones, label);
        AlertDialog edit = (AlertDialog) dialog();
        ((CheckBox) edit.findViewById(R.id.ova_press_any_key_to_answer_checkbox)).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(phones, 2000);
    }

    /** Long-presses the phone and answers "Yes" to deleting it. */
    static void removePhone(ListActivity phones, String label) {
        pressRow(phones, label);
        // Long-pressing a phone leads straight to the confirmation, with no action list first as
        // removeAlert has.
        tapDialog(R.id.neg_button, phones);
    }

    // Joins the strings for the ids with ", ", in the order given, to match the summary row shown
    // under an alert address.
    static String alertsText(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(app().getString(id));
        return String.join(", ", out);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- what reaches the stand-in servers

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> serverList(String platform, String login, String key) {
        // StubServer.user gives the record kept for that platform and login. The value under key
        // is cast unchecked, so a key holding anything but a list fails where it is used.
        return (List<Map<String, Object>>) StubServer.user(platform, login).get(key);
    }

    static Map<String, Object> serverItem(String platform, String login, String list, String key, String value) {
        // Compares String.valueOf of the field, so non-string values match by their text. Returns
        // the first matching entry, or null when none matches.
        for (Map<String, Object> m : serverList(platform, login, list)) if (value.equals(String.valueOf(m.get(key)))) return m;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> serverMap(String platform, String login, String... path) {
        Map<String, Object> m = StubServer.user(platform, login);
        // Walks nested maps along the path. With no path it returns the user record itself, which
        // the routing-refusal step edits.
        for (String p : path) m = (Map<String, Object>) m.get(p);
        return m;
    }

    /** Runs platform work the way the app does it, off the main thread. */
    static void inBackground(Runnable work) throws InterruptedException {
        // join makes the test wait until the work has finished before it reads the server.
        Thread t = new Thread(work);
        t.start();
        t.join();
    }

    // ---- the Settings screen

    @Test
    public void settingsListTheItemsOfTheSignedInAccount() {
        PreferenceActivity settings = openSettings(USER, PASSWORD);
        // The keys are asserted in on-screen order, with headings left out.
        assertEquals(List.of("pref_call_using", "pref_device_manager", "pref_call_routing", "pref_recents_filter",
                "pref_voicemail_transcription", "pref_voicemail_pin", "pref_notifications", "pref_notification_sound",
                "pref_notification_vibrate", "pref_device_alerts", "pref_conference_bridge_details", "pref_conference_bridge_controls",
                "pref_ova_contact_details", "pref_sip_3G", "pref_reset"), items(settings));
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_voicemail_transcription")).isChecked());
        assertEquals("Default setting", settings.findPreference("pref_voicemail_pin").getSummary());
    }

    @Test
    public void ova3SettingsLeaveOutVoicemailAlertsNotificationsAndFindMeFirst() {
        // The device's Android id and SIM serial are set before this account signs in. The list it
        // then shows has no routing, recents filter aside, transcription, PIN, notification or
        // alert items.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "settings-android-id");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8944000000000000188");
        PreferenceActivity settings = openSettings("441632960188", "settings3");
        assertEquals(List.of("pref_call_using", "pref_device_manager", "pref_recents_filter", "pref_conference_bridge_details",
                "pref_conference_bridge_controls", "pref_ova_contact_details", "pref_sip_3G", "pref_reset"), items(settings));
    }

    @Test
    public void settingsWithoutASessionOpenTheStartScreen() {
        // With no one signed in, the settings screen finishes at once and the next intent carries
        // the START action.
        Activity settings = Host.start(new Intent("com.bt.voiceapps.core.PREFERENCES").setPackage(app().getPackageName()));
        assertTrue(settings.isFinishing());
        assertEquals("com.bt.voiceapps.core.START", Host.next(1000).getAction());
    }

    // ---- phones

    @Test
    public void deviceManagerAddsEditsAndRemovesAPhone() {
        ListActivity phones = (ListActivity) tap(openSettings(USER, PASSWORD), "pref_device_manager");
        assertTrue(phones instanceof DeviceManagerActivity);
        assertTrue(row(phones, "My Mobile App") >= 0);

        addPhone(phones, "Cottage", "+447700900171");
        assertTrue(row(phones, "+447700900171") >= 0);
        // An added phone is stored under "tel:" plus the number, with "mobile:" before its label
        // in desc and routing "1".
        assertEquals("mobile:Cottage", serverItem("zalbera", USER, "devices", "id", "tel:+447700900171").get("desc"));
        assertEquals("1", serverMap("zalbera", USER, "routing").get("tel:+447700900171"));

        editPhoneKeyToAnswer(phones, "Cottage");
        // Reopening the edit dialog shows the checkbox checked, so the saved flag is read back.
        // The dialog is dismissed before the removal step.
        assertEquals("1", serverItem("zalbera", USER, "devices", "id", "tel:+447700900171").get("flagAnswerType"));
        tapRow(phones, "Cottage");
        assertTrue(((CheckBox) dialog().findViewById(R.id.ova_press_any_key_to_answer_checkbox)).isChecked());
        dialog().dismiss();

        removePhone(phones, "Cottage");
        assertEquals(-1, row(phones, "Cottage"));
        // Removal clears both the list row and the server's device entry.
        assertNull(serverItem("zalbera", USER, "devices", "id", "tel:+447700900171"));
    }

    @Test
    public void aPhoneAddedAgainOrPastTheTenPhoneLimitIsRefused() throws Exception {
        ListActivity phones = (ListActivity) tap(openSettings(USER, PASSWORD), "pref_device_manager");
        // The number is the account's own login, and it is refused as a phone added again: the add
        // screen stays open with that dialog.
        Activity add = addPhone(phones, "Office", "+441632960177");
        assertFalse(add.isFinishing());
        assertTrue(Host.describe(add).contains(app().getString(R.string.dialog_8_3_3_4_title)));

        // Adds ten phones, i from 10 to 19, giving "tel:+447700900210" to "tel:+447700900219",
        // through the platform's addDevice off the main thread. This pushes the account past the
        // limit without using the UI.
        inBackground(() -> {
            for (int i = 10; i < 20; i++) {
                Device d = new Device();
                d.setAddress("tel:+4477009002" + i);
                d.setDescription("Phone " + i);
                ((VoiceApplication) app()).getPlatform().addDevice(d);
            }
        });
        // The count is taken before the refused add, so the equality below shows that nothing
        // reached the server.
        int before = serverList("zalbera", USER, "devices").size();
        add = addPhone(phones, "One more", "+447700900299");
        assertTrue(Host.describe(add).contains(app().getString(R.string.dialog_8_3_3_3_title)));
        assertEquals(before, serverList("zalbera", USER, "devices").size());
    }

    // ---- call routing

    @Test
    public void findMeFirstSwitchAndEachPhonesRinging() {
        FindMeFirstActivity routing = (FindMeFirstActivity) tap(openSettings(USER, PASSWORD), "pref_call_routing");
        CheckBox findMe = routing.findViewById(R.id.call_routing_find_me_checkbox);
        View phones = routing.findViewById(R.id.call_routing_list_layout);
        assertTrue(findMe.isChecked());
        assertEquals(View.VISIBLE, phones.getVisibility());

        // Turning find-me off hides the phone list and sets rule1's type to TAKE_A_MESSAGE.
        // Turning it back on restores FINDME_FOLLOWME.
        findMe.performClick();
        Host.follow(routing, 2000);
        assertFalse(findMe.isChecked());
        assertEquals(View.GONE, phones.getVisibility());
        assertEquals("TAKE_A_MESSAGE", serverItem("zalbera", USER, "rules", "ruleId", "rule1").get("type"));
        findMe.performClick();
        Host.follow(routing, 2000);
        assertEquals(View.VISIBLE, phones.getVisibility());
        assertEquals("FINDME_FOLLOWME", serverItem("zalbera", USER, "rules", "ruleId", "rule1").get("type"));

        // The routing screen has its own "Add Phone" row. A phone added there rings by default,
        // and tapping its toggle stores "0".
        addPhone(routing, "Kitchen", "+447700900173");
        ListView list = routing.getListView();
        // The row view is rebuilt through getView on each check, so it reflects the adapter's
        // current state rather than an old view.
        ToggleButton rings = list.getAdapter().getView(row(routing, "Kitchen"), null, list).findViewById(R.id.call_routing_device_checkbox);
        assertTrue(rings.isChecked());
        rings.performClick();
        Host.follow(routing, 2000);
        assertEquals("0", serverMap("zalbera", USER, "routing").get("tel:+447700900173"));
        assertFalse(((ToggleButton) list.getAdapter().getView(row(routing, "Kitchen"), null, list)
                .findViewById(R.id.call_routing_device_checkbox)).isChecked());

        // The platform refuses the change: the row shows the phone's old state again.
        Map<String, Object> user = serverMap("zalbera", USER);
        // An unmodifiable copy makes the server's write to routing throw. put returns the original
        // map, which is kept and restored after the tap so the later steps see a writable map.
        Object kept = user.put("routing", Collections.unmodifiableMap((Map<?, ?>) user.get("routing")));
        ((ToggleButton) list.getAdapter().getView(row(routing, "Kitchen"), null, list).findViewById(R.id.call_routing_device_checkbox)).performClick();
        Host.follow(routing, 2000);
        user.put("routing", kept);
        // The toggle was unchecked before the refused tap and is still unchecked, so the row
        // reverted.
        assertFalse(((ToggleButton) list.getAdapter().getView(row(routing, "Kitchen"), null, list)
                .findViewById(R.id.call_routing_device_checkbox)).isChecked());
    }

    // ---- alerts

    @Test
    public void alertAddressesAreCheckedAddedEditedAndRemoved() {
        ListActivity alerts = (ListActivity) tap(openSettings(USER, PASSWORD), "pref_device_alerts");
        assertTrue(alerts instanceof DeviceAlertSettingsActivity);
        assertTrue(row(alerts, "lee.settings@example.com") >= 0);

        // "sam@example" is refused with the invalid-address dialog, and nothing is stored.
        Activity add = addEmail(alerts, "sam@example");
        assertTrue(Host.describe(add).contains(app().getString(R.string.dialog_8_6_2_1_title)));
        assertNull(serverItem("zalbera", USER, "devices", "id", "mailto:sam@example"));
        dialog().dismiss();
        ((TextView) add.findViewById(R.id.add_email)).setText("sam.settings@example.com");
        add.findViewById(R.id.add_email_button).performClick();
        Host.follow(add, 2000);
        returnTo(alerts, add);
        assertTrue(row(alerts, "sam.settings@example.com") >= 0);
        // A new address shows all three options, and the server stores it with deviceNotifyType
        // EMAIL.
        assertTrue(row(alerts, alertsText(R.string.alert_voicemail, R.string.alert_transcriptions, R.string.alert_attachvm_option)) >= 0);
        assertEquals("EMAIL", serverItem("zalbera", USER, "devices", "id", "mailto:sam.settings@example.com").get("deviceNotifyType"));

        // Choice 1 turns transcription alerts off ("0") and leaves voicemail alerts on ("1"), so
        // the row no longer shows all three options.
        editAlert(alerts, "sam.settings@example.com", 1);
        assertEquals("0", serverItem("zalbera", USER, "devices", "id", "mailto:sam.settings@example.com").get("flagAlertTrnsReady"));
        assertEquals("1", serverItem("zalbera", USER, "devices", "id", "mailto:sam.settings@example.com").get("flagAlertVMReady"));
        assertEquals(-1, row(alerts, alertsText(R.string.alert_voicemail, R.string.alert_transcriptions, R.string.alert_attachvm_option)));

        removeAlert(alerts, "sam.settings@example.com");
        assertEquals(-1, row(alerts, "sam.settings@example.com"));
        assertNull(serverItem("zalbera", USER, "devices", "id", "mailto:sam.settings@example.com"));
    }

    /** Nothing in the app starts these screens, so they are opened here as Android would open them. */
    @Test
    public void smsAlertPhoneAndTheVerificationScreens() {
        // Signing in first gives the screens below a session to work with.
        assertTrue(signIn(USER, PASSWORD) instanceof OVAMainTabActivity);
        Activity sms = Host.start(new Intent(app(), SMSNotificationActivity.class));
        ((TextView) sms.findViewById(R.id.add_phone_label_text_box)).setText("Texts");
        ((TextView) sms.findViewById(R.id.add_phone_number_text_box)).setText("447700900174");
        sms.findViewById(R.id.add_sms_button).performClick();
        Host.follow(sms, 2000);
        assertTrue(sms.isFinishing());
        assertEquals("SMS", serverItem("zalbera", USER, "devices", "id", "tel:+447700900174").get("deviceNotifyType"));
        assertEquals("0", serverMap("zalbera", USER, "routing").get("tel:+447700900174"));

        // Only the id is set. The same extra key later carries an Alert to the other verification
        // screen.
        ZalberaDevice device = new ZalberaDevice();
        device.id = "tel:+447700900174";
        Activity verify = Host.start(new Intent(app(), SMSNotificationDeviceVerificationActivity.class).putExtra("Zalbera_Device", device));
        // A wrong code leaves the screen open with the invalid-code dialog. "1234" finishes it and
        // marks the device PASSED.
        enterCode(verify, "9999");
        assertTrue(Host.describe(verify).contains(app().getString(R.string.invalid_code_title)));
        dialog().dismiss();
        enterCode(verify, "1234");
        assertTrue(verify.isFinishing());
        assertEquals("PASSED", serverItem("zalbera", USER, "devices", "id", "tel:+447700900174").get("verifyStatus"));

        Alert alert = new Alert();
        alert.setAddress("lee.settings@example.com");
        verify = Host.start(new Intent(app(), NotificationDeviceVerificationActivity.class).putExtra("Zalbera_Device", alert));
        enterCode(verify, "4321");
        assertTrue(Host.describe(verify).contains(app().getString(R.string.invalid_code_title)));
        dialog().dismiss();
        enterCode(verify, "1234");
        assertTrue(verify.isFinishing());
    }

    // Both verification screens use the same code field and continue button ids, so one helper
    // serves both.
    static void enterCode(Activity verify, String code) {
        ((TextView) verify.findViewById(R.id.add_email_verify_code)).setText(code);
        verify.findViewById(R.id.continue_button).performClick();
        Host.follow(verify, 2000);
    }

    // ---- voicemail

    @Test
    public void voicemailPinChangesOnlyForMatchingValidEntries() {
        PreferenceActivity settings = openSettings(USER, PASSWORD);
        tap(settings, "pref_voicemail_pin");
        // A mismatch and a two-digit PIN each produce their own toast and leave the server's
        // "1234" unchanged. Only the matching four-digit pair is stored, and it changes the
        // summary to "PIN Updated".
        enterPins(settings, "5678", "5679");
        assertEquals(app().getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        enterPins(settings, "56", "56");
        assertEquals(app().getString(R.string.pin_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", StubServer.user("zalbera", USER).get("vmailPin"));
        enterPins(settings, "5678", "5678");
        assertEquals("5678", StubServer.user("zalbera", USER).get("vmailPin"));
        assertEquals("PIN Updated", settings.findPreference("pref_voicemail_pin").getSummary());

        tap(settings, "pref_voicemail_pin");
        // Now there are three fields: current, new and confirm. A wrong current PIN is refused.
        // The correct one sets "1234" again, and the summary goes back to "Default setting".
        enterPins(settings, "1111", "1234", "1234");
        assertEquals(app().getString(R.string.pin_current_incorrect_error), ShadowToast.getTextOfLatestToast());
        enterPins(settings, "5678", "1234", "1234");
        assertEquals("1234", StubServer.user("zalbera", USER).get("vmailPin"));
        assertEquals("Default setting", settings.findPreference("pref_voicemail_pin").getSummary());
    }

    @Test
    public void transcriptionSwitchShowsAndChangesTheAccountsSetting() {
        // The server value is set before sign-in, so the screen's initial checked state comes from
        // the account.
        serverMap("zalbera", USER, "user").put("transcriptionMode", "AUTOMATED");   // turned on elsewhere, e.g. on the web app
        PreferenceActivity settings = openSettings(USER, PASSWORD);
        CheckBoxPreference transcribe = (CheckBoxPreference) settings.findPreference("pref_voicemail_transcription");
        assertTrue(transcribe.isChecked());
        // Each tap toggles the preference and writes DISABLED or AUTOMATED back to the account.
        tap(settings, "pref_voicemail_transcription");
        assertFalse(transcribe.isChecked());
        assertEquals("DISABLED", serverMap("zalbera", USER, "user").get("transcriptionMode"));
        tap(settings, "pref_voicemail_transcription");
        assertTrue(transcribe.isChecked());
        assertEquals("AUTOMATED", serverMap("zalbera", USER, "user").get("transcriptionMode"));
    }

    // ---- ARC: the same jobs over its own API

    @Test
    public void arcPhonesAreAddedEditedAndRemoved() {
        ListActivity phones = (ListActivity) tap(openSettings(ARC_USER, ARC_PASSWORD), "pref_device_manager");
        addPhone(phones, "Cottage", "+447700900271");
        assertTrue(row(phones, "+447700900271") >= 0);
        // On arc, phones are keyed by uri, the label is stored as typed, and the type is PUBLIC.
        Map<String, Object> device = serverItem("arc", ARC_USER, "devices", "uri", "tel:+447700900271");
        assertEquals("Cottage", device.get("description"));
        assertEquals("PUBLIC", device.get("type"));

        editPhoneKeyToAnswer(phones, "Cottage");
        // Press-any-key-to-answer is stored on arc as foil TRUE.
        assertEquals(Boolean.TRUE, serverItem("arc", ARC_USER, "devices", "uri", "tel:+447700900271").get("foil"));

        removePhone(phones, "Cottage");
        assertEquals(-1, row(phones, "Cottage"));
        assertNull(serverItem("arc", ARC_USER, "devices", "uri", "tel:+447700900271"));
    }

    @Test
    public void arcFindMeFirstSwitchAndAlertAddresses() {
        PreferenceActivity settings = openSettings(ARC_USER, ARC_PASSWORD);
        FindMeFirstActivity routing = (FindMeFirstActivity) tap(settings, "pref_call_routing");
        CheckBox findMe = routing.findViewById(R.id.call_routing_find_me_checkbox);
        assertTrue(findMe.isChecked());
        findMe.performClick();
        Host.follow(routing, 2000);
        assertFalse(findMe.isChecked());
        // On arc, turning find-me off sets routeDirectlyToVoicemail TRUE in voicemailConfig, and
        // turning it on sets it FALSE.
        assertEquals(Boolean.TRUE, serverMap("arc", ARC_USER, "user", "voicemailConfig").get("routeDirectlyToVoicemail"));
        findMe.performClick();
        Host.follow(routing, 2000);
        assertTrue(findMe.isChecked());
        assertEquals(Boolean.FALSE, serverMap("arc", ARC_USER, "user", "voicemailConfig").get("routeDirectlyToVoicemail"));

        // arc keeps alert addresses in notificationAddresses. A new address has
        // sendOnTranscription TRUE, and choice 1 sets it to FALSE.
        ListActivity alerts = (ListActivity) tap(settings, "pref_device_alerts");
        assertTrue(row(alerts, "pat.settings@example.com") >= 0);
        addEmail(alerts, "sam.arc@example.com");
        assertTrue(row(alerts, "sam.arc@example.com") >= 0);
        assertEquals(Boolean.TRUE, serverItem("arc", ARC_USER, "notificationAddresses", "address", "sam.arc@example.com").get("sendOnTranscription"));
        editAlert(alerts, "sam.arc@example.com", 1);
        assertEquals(Boolean.FALSE, serverItem("arc", ARC_USER, "notificationAddresses", "address", "sam.arc@example.com").get("sendOnTranscription"));
        removeAlert(alerts, "sam.arc@example.com");
        assertEquals(-1, row(alerts, "sam.arc@example.com"));
        assertNull(serverItem("arc", ARC_USER, "notificationAddresses", "address", "sam.arc@example.com"));
    }

    @Test
    public void arcVoicemailPinAndTranscription() {
        PreferenceActivity settings = openSettings(ARC_USER, ARC_PASSWORD);
        assertEquals("PIN Updated", settings.findPreference("pref_voicemail_pin").getSummary());   // ARC's default PIN is none
        tap(settings, "pref_voicemail_pin");
        // The dialog has three fields from the start here, which matches the "PIN Updated"
        // summary.
        enterPins(settings, "1234", "5678", "5678");
        assertEquals("5678", serverMap("arc", ARC_USER, "user", "voicemailConfig").get("pin"));
        tap(settings, "pref_voicemail_pin");
        enterPins(settings, "5678", "1234", "1234");
        assertEquals("1234", serverMap("arc", ARC_USER, "user", "voicemailConfig").get("pin"));

        // Transcription starts unchecked. The first tap enables transcriptionEnabled, and the
        // second disables it.
        tap(settings, "pref_voicemail_transcription");
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_voicemail_transcription")).isChecked());
        assertEquals(Boolean.TRUE, serverMap("arc", ARC_USER, "user", "transcriptionConfig").get("transcriptionEnabled"));
        tap(settings, "pref_voicemail_transcription");
        assertEquals(Boolean.FALSE, serverMap("arc", ARC_USER, "user", "transcriptionConfig").get("transcriptionEnabled"));
    }

    // ---- Calabash: the phones live in the app's own store, ten at most

    @Test
    public void calabashPhonesAreRefusedWhenAddedAgainOrPastTen() {
        // The preference file and keys are written as literals. With add_devices 8, a row named
        // device_7 is present. Cottage makes 9 and Kitchen makes 10, so Garage, the eleventh, is
        // refused and never appears; the repeated Cottage is refused as a duplicate.
        app().getSharedPreferences("sh.calaba.prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_is_complete", true).putInt("add_devices", 8).commit();
        ListActivity phones = (ListActivity) tap(openSettings("ova_calabash", "pass1234"), "pref_device_manager");
        assertTrue(row(phones, "device_7") >= 0);
        assertTrue(addPhone(phones, "Cottage", "+447700900001").isFinishing());
        assertTrue(row(phones, "Cottage") >= 0);
        Activity add = addPhone(phones, "Cottage again", "+447700900001");
        assertTrue(Host.describe(add).contains(app().getString(R.string.dialog_8_3_3_4_title)));
        assertTrue(addPhone(phones, "Kitchen", "+447700900002").isFinishing());
        add = addPhone(phones, "Garage", "+447700900003");
        assertTrue(Host.describe(add).contains(app().getString(R.string.dialog_8_3_3_3_title)));
        assertEquals(-1, row(phones, "Garage"));
    }
}
