package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.view.MainTabActivity;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.service.RefreshUserService;
import com.bt.voiceapps.ova.util.BespokeCompanyValues;
import com.bt.voiceapps.ova.util.LocateServiceUtil;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** A new process: the app's singletons that hold the last test's application, database, session or SIP state start afresh. */
    @Before
    public void freshProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (Class<?> type : new Class<?>[] {VoiceApplication.class, ZalberaPlatform.class, RefreshUserService.class,
                BespokeCompanyValues.class, FeatureManager.class, LocateServiceUtil.class, MainTabActivity.class, RegistrationStateController.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
                        && (type == RegistrationStateController.class || f.getType() != String.class && !f.getType().isEnum())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == RegistrationStateController.State.class ? RegistrationStateController.State.STOPPED : null);
                }
            }
        }
    }

    /** Time passes on the main thread (delayed posts run), then the app's work settles. */
    static Activity later(Activity current, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return Host.follow(current, 1000);
    }

    static PreferenceActivity settings(String user, String password) {
        assertTrue(StartAndSignInTest.signIn(user, password) instanceof com.bt.voiceapps.ova.view.OVAMainTabActivity);
        Activity more = Host.start(new Intent("com.bt.voiceapps.core.MORE").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        ListView list = more.findViewById(R.id.more_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Settings".equals(list.getChildAt(i).getTag())) list.getChildAt(i).performClick();
        return (PreferenceActivity) Host.follow(more, 2000);
    }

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
        throw new AssertionError("No row " + text);
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
        return out.toString();
    }

    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Android bringing back the screen under a closed one: the result, then onResume. */
    static void back(Activity under, Activity closed) {
        assertTrue(closed.isFinishing());
        Host.result(under, closed);
        new android.app.Instrumentation().callActivityOnResume(under);
        Host.follow(under, 2000);
    }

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

    static String dialog() {
        return Host.describe(ShadowDialog.getLatestDialog().getOwnerActivity() != null ? ShadowDialog.getLatestDialog().getOwnerActivity()
                : (Activity) null);
    }

    /** Conference bridges: add, the same name again (duplicate), edit the number, remove; the bridge file follows each step. */
    @Test
    public void conferenceBridgesAddEditRemove() {
        Activity bridges = clickPref(settings("441632960140", "bridges1"), "pref_conference_bridge_details", 3000);
        Activity add = addBridge(bridges, "Board bridge", "+441632960950", "5678#");
        assertTrue(add.isFinishing());
        assertEquals("Bridge added", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.media("zu5/conf_bridge_details").contains("{\"bridgeName\":\"Board bridge\",\"chaircode\":\"5678#\",\"bridgeNumber\":\"+441632960950\""));
        back(bridges, add);
        ListView list = ((ListActivity) bridges).getListView();
        assertTrue(rows(list).contains("Board bridge|+441632960950|"));

        add = addBridge(bridges, "Board bridge", "+441632960951", "");
        assertTrue(Host.describe(add).contains(add.getString(R.string.dialog_duplicate_title)));
        assertTrue(!add.isFinishing() && !StubServer.media("zu5/conf_bridge_details").contains("+441632960951"));
        add.finish();
        back(bridges, add);

        clickRow(list, "Board bridge", false);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_bridge_number_text_box)).setText("+441632960952");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.follow(bridges, 2000);
        assertEquals("Bridge updated", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(list).contains("Board bridge|+441632960952|"));
        assertTrue(StubServer.media("zu5/conf_bridge_details").contains("\"bridgeNumber\":\"+441632960952\""));

        clickRow(list, "Board bridge", true);
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_button).performClick();
        Host.follow(bridges, 2000);
        assertEquals("Bridge deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(!rows(list).contains("Board bridge") && !StubServer.media("zu5/conf_bridge_details").contains("Board bridge"));
    }

    /** A bridge number must be E.164 and a chairperson code digits ending in '#': nothing is saved otherwise. */
    @Test
    public void bridgeWithBadNumberOrChairCodeIsRefused() {
        Activity bridges = clickPref(settings("441632960140", "bridges1"), "pref_conference_bridge_details", 3000);
        Activity add = addBridge(bridges, "Sales bridge", "12345", "");
        assertTrue(Host.describe(add).contains(add.getString(R.string.dialog_8_8_3_2_title)));
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) add.findViewById(R.id.add_bridge_number_text_box)).setText("+441632960953");
        ((TextView) add.findViewById(R.id.add_bridge_chair_code_text_box)).setText("5678");
        add.findViewById(R.id.add_bridge_button).performClick();
        Host.follow(add, 1000);
        assertTrue(Host.describe(add).contains(add.getString(R.string.dialog_8_8_3_1_title)));
        assertTrue(!add.isFinishing() && !StubServer.media("zu5/conf_bridge_details").contains("Sales bridge"));
    }

    static String[] CONTROL_IDS = {"automatic_volume", "mute_me", "roll_call", "participant_count", "mute_participants",
            "record_conference", "lock_conference", "stop_announcement", "end_conference"};

    static String controls(Activity a) {
        StringBuilder out = new StringBuilder();
        for (String id : CONTROL_IDS)
            out.append(((TextView) a.findViewById(a.getResources().getIdentifier(id + "_text_box", "id", a.getPackageName()))).getText()).append(',');
        return out.toString();
    }

    /** Bridge controls: change a key and save (sent to the platform), a key used twice is refused, reset brings the company keys back. */
    @Test
    public void bridgeControlsChangeSaveReset() {
        Activity screen = clickPref(settings("441632960140", "bridges1"), "pref_conference_bridge_controls", 3000);
        assertEquals(",*6,*2,*3,*5,*7,*8,*0,*9,", controls(screen));
        ((TextView) screen.findViewById(R.id.mute_me_text_box)).setText("*4");
        screen.findViewById(R.id.save_bridge_controls_button).performClick();
        Host.follow(screen, 2000);
        assertEquals("Bridge controls saved", ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.media("zu5/conf_bridge_controlls").contains("\"muteMe\":\"*4\""));
        assertEquals(",*4,*2,*3,*5,*7,*8,*0,*9,", controls(screen));

        ((TextView) screen.findViewById(R.id.roll_call_text_box)).setText("*4");
        screen.findViewById(R.id.save_bridge_controls_button).performClick();
        Host.settle();
        assertTrue(Host.describe(screen).contains(screen.getString(R.string.bridge_controls_duplicate_controls_error_dialog_message)));
        assertTrue(StubServer.media("zu5/conf_bridge_controlls").contains("\"rollCall\":\"*2\""));

        screen.findViewById(R.id.restore_bridge_controls_button).performClick();
        Host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_button).performClick();
        later(Host.follow(screen, 2000), 1600);
        assertEquals(",*6,*2,*3,*5,*7,*8,*0,*9,", controls(screen));
        assertTrue(StubServer.media("zu5/conf_bridge_controlls").contains("\"muteMe\":\"*6\""));
    }

    /** With no controls file on the platform and no company keys, the controls are the app's defaults, not blanks (S6). */
    @Test
    public void bridgeControlsWithoutAFileShowTheDefaults() {
        Activity screen = clickPref(settings("441632960160", "nocompany1"), "pref_conference_bridge_controls", 3000);
        assertEquals("1,2,3,4,5,6,7,9,8,", controls(screen));
    }

    /** My contact details: the edited names and e-mail address reach the platform and the screen closes; a bad address is refused. */
    @Test
    public void myContactDetailsEditAndSave() {
        Activity details = clickPref(settings("441632960140", "bridges1"), "pref_ova_contact_details", 2000);
        assertEquals("Sam", ((TextView) details.findViewById(R.id.ova_my_contact_forename_text_box)).getText().toString());
        ((TextView) details.findViewById(R.id.ova_my_contact_email_text_box)).setText("sam.reed@");
        details.findViewById(R.id.ova_my_contact_button).performClick();
        Host.follow(details, 1000);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(!details.isFinishing());

        ((TextView) details.findViewById(R.id.ova_my_contact_surname_text_box)).setText("Reed-Hart");
        ((TextView) details.findViewById(R.id.ova_my_contact_email_text_box)).setText("sam.hart@example.com");
        details.findViewById(R.id.ova_my_contact_button).performClick();
        Host.follow(details, 2000);
        assertTrue(details.isFinishing());
        Map user = (Map) StubServer.user("zalbera", "441632960140").get("user");
        assertEquals("Reed-Hart", user.get("lastName"));
        assertEquals("sam.hart@example.com", user.get("contactEmail"));
    }

    /** Default call route: "Call back" on a chosen phone is stored and shown; recents period: the chosen period is saved. */
    @Test
    public void defaultCallRouteAndRecentsPeriod() {
        PreferenceActivity prefs = settings("441632960140", "bridges1");
        clickPref(prefs, "pref_call_using", 1000);
        AlertDialog route = (AlertDialog) ShadowDialog.getLatestDialog();
        clickRow(route.getListView(), prefs.getString(R.string.call_back), false);
        System.out.println("DLG " + ShadowDialog.getLatestDialog() + " " + rows(route.getListView()));
        AlertDialog phones = (AlertDialog) ShadowDialog.getLatestDialog();
        clickRow(phones.getListView(), "Home\n+447700900145", false);
        route.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("tel:+447700900145", Preferences.getStringPreference(prefs, "pref_call_using", null));
        assertEquals("Home", prefs.findPreference("pref_call_using").getSummary());

        clickPref(prefs, "pref_recents_filter", 1000);
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, period.getListView().getCheckedItemPosition());
        clickRow(period.getListView(), "Last 7 days", false);
        period.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("0", Preferences.getStringPreference(prefs, "pref_recents_filter", null));
    }

    /** SIP settings: unticking mobile-data calls makes SIP Wi-Fi only; the OVA settings offer no echo calibration. */
    @Test
    public void sipSettingsMobileDataCalls() {
        PreferenceActivity prefs = settings("441632960140", "bridges1");
        assertEquals(null, prefs.findPreference("pref_echo_canceller_calibration_key"));
        CheckBoxPreference mobileData = (CheckBoxPreference) prefs.findPreference("pref_sip_3G");
        assertTrue(mobileData.isChecked());
        clickPref(prefs, "pref_sip_3G", 500);
        assertTrue(!mobileData.isChecked());
        assertEquals("WiFi", Preferences.getStringPreference(prefs, "sip_availability", null));
        clickPref(prefs, "pref_sip_3G", 500);
        assertEquals("Always", Preferences.getStringPreference(prefs, "sip_availability", null));
    }

    /** Reset settings: extra phones, alerts and bridges go, the company's bridge and keys come back, the local choices are reset. */
    @Test
    public void resetSettingsWithCompanyDefaults() {
        PreferenceActivity prefs = settings("441632960150", "reset1234");
        Preferences.setStringPreference(prefs, "pref_recents_filter", "0");
        Preferences.setStringPreference(prefs, "pref_call_using", "tel:+447700900150");
        clickPref(prefs, "pref_reset", 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_button).performClick();
        Host.follow(prefs, 4000);
        String devices = StubServer.user("zalbera", "441632960150").get("devices").toString();
        assertTrue(devices, !devices.contains("tel:+447700900150") && !devices.contains("mailto:") && devices.contains("OVA MOBILE APP"));
        String bridges = StubServer.media("zu6/conf_bridge_details");
        assertTrue(bridges, bridges.contains("Company bridge") && !bridges.contains("Old bridge"));
        assertTrue(StubServer.media("zu6/conf_bridge_controlls").contains("\"muteMe\":\"*6\""));
        assertEquals("2", Preferences.getStringPreference(prefs, "pref_recents_filter", null));
        assertEquals(prefs.getString(R.string.call_directly), Preferences.getStringPreference(prefs, "pref_call_using", null));
    }
}
