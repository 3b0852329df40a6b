/*
 * Drives the conference screen through its controls, against the platform data that StubServer
 * serves. Each test signs in, can create LinphoneService, and opens Conference from the More tab.
 * It then adds participants from the keypad or the contacts picker and starts, mutes, drops and
 * ends legs. ConferenceService polls the platform, so every state change is awaited with until,
 * which advances the app 200 ms at a time against a 15 s wall-clock limit. freshProcess must run
 * before each test, and sipDown tears down the SIP service that open(true) made.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.core.view.IncomingCallActivity;
import com.bt.voiceapps.ova.view.OVAIncallActivity;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.service.ConferenceService;
import com.bt.voiceapps.ova.zalbera.view.ConferenceActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.Host;
import stub.server.StubServer;

/** The multi-party conference: More → Conference (or back from the call), run by ConferenceService against the Zalbera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    /**
     * GUEST is what gets typed, GUEST_SHOWN is how the participant row labels that number, and
     * GUEST_URI is the key under which the platform database records its leg, read by leg().
     */
    private static final String GUEST = "07700900456", GUEST_SHOWN = "+447700 900456", GUEST_URI = "tel:+447700900456";

    /**
     * Set only by open(true). It stays null for a test that opens without SIP, so sipDown then has
     * nothing to destroy.
     */
    private ServiceController<LinphoneService> sip;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** A new process: the app's singletons that hold the last test's application, database, session, SIP or conference state start afresh. */
    @Before
    public void freshProcess() throws Exception {
        Host.newProcess();
        // The static conference flag is reset by reflection so that a conference left running by
        // an earlier test cannot make isConferenceActive true at the start of the next one.
        Field active = ConferenceService.class.getDeclaredField("mConferenceActive");
        active.setAccessible(true);
        active.set(null, false);
    }

    @After
    public void sipDown() {
        if (sip != null) sip.destroy();
    }

    /** Signs in, brings up the SIP stack when asked (it registers) and opens Conference from the More tab. */
    private Activity open(boolean withSip) {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        // Without this the app has no SIP registration, which the last test relies on to reach its
        // unregistered dialog.
        if (withSip) sip = Robolectric.buildService(LinphoneService.class).create();
        Host.serve(ConferenceService.class);
        Activity more = Host.start(new Intent("com.bt.voiceapps.core.MORE").setPackage(tabs.getPackageName()));
        ListView rows = more.findViewById(R.id.more_list);
        // Rows are matched by tag rather than position, so reordering the More list does not break
        // the lookup.
        for (int i = 0; i < rows.getChildCount(); i++) if ("Conference".equals(rows.getChildAt(i).getTag())) rows.getChildAt(i).performClick();
        Activity conf = Host.follow(more, 2000);
        // Fails the test unless the Conference row opened ConferenceActivity.
        assertTrue(conf instanceof ConferenceActivity);
        return conf;
    }

    /** The footer's "Add a participant by" choice: 0 a number, 1 a contact; OK opens the picker, which is returned. */
    private static Activity add(Activity conf, int by) {
        ListView list = conf.findViewById(android.R.id.list);
        // The footer is the last child, after the myself row and any participants already added.
        list.getChildAt(list.getChildCount() - 1).performClick();
        AlertDialog choose = dialog();
        // The same index serves as view position, adapter position and id, so by picks the choice
        // directly.
        choose.getListView().performItemClick(choose.getListView().getChildAt(by), by, by);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return Host.follow(conf, 1000);
    }

    /**
     * Indexed by digit value: KEYS[c - '0'] maps '0' to Digit00 and '7' to Digit7. A '+' gives
     * index -5, so numbers passed to addNumber must be digits only.
     */
    private static final int[] KEYS = {R.id.Digit00, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5, R.id.Digit6,
            R.id.Digit7, R.id.Digit8, R.id.Digit9};

    /** Adds a number typed on NumEntryActivity's keypad. */
    private static void addNumber(Activity conf, String number) {
        Activity num = add(conf, 0);
        // For "07700900456" this presses Digit00, Digit7, Digit7, Digit00 and so on, one key per
        // character.
        for (char c : number.toCharArray()) num.findViewById(KEYS[c - '0']).performClick();
        num.findViewById(R.id.num_entry_return).performClick();
        Host.result(conf, num);
    }

    private static AlertDialog dialog() {
        // Settling first lets the dialog raised by the last click become the latest one before it
        // is read.
        Host.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View control(Activity conf) {
        return conf.findViewById(R.id.conference_control);
    }

    /** Start, then Ok on the confirmation once the connection check has shown it. */
    private static void start(Activity conf) {
        control(conf).performClick();
        // The confirmation appears only after the connection check, and its dontTellMeCheckBox
        // tells it apart from the other dialogs. The lambda calls dialog() afresh on each poll, so
        // it sees a dialog shown later.
        until(conf, () -> dialog().isShowing() && dialog().findViewById(R.id.dontTellMeCheckBox) != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The participant row whose name reads so. */
    private static View row(Activity conf, String name) {
        ListView list = conf.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.conf_name);
            // Rows without a conf_name view, such as the footer, are skipped by the null check.
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        // The failure message carries the whole screen description, so a missing name shows what
        // was listed instead.
        throw new AssertionError(name + " not listed: " + Host.describe(conf));
    }

    /** A live leg: its row offers the drop button. */
    private static boolean live(Activity conf, String name) {
        return row(conf, name).findViewById(R.id.conf_end_call).isEnabled();
    }

    /** Muted (or talking) as the platform reports it: the toggle shows it once the row takes input again after the click. */
    private static boolean muted(Activity conf, String name, boolean muted) {
        CompoundButton mute = row(conf, name).findViewById(R.id.conf_mute);
        // Both tests are needed: the toggle can already show the new state while still disabled,
        // before the platform has answered.
        return mute.isChecked() == muted && mute.isEnabled();
    }

    /** The state of a participant's leg as the service last read it from the platform. */
    private static String leg(String uri) {
        return ZalberaPlatform.getZalberaDBAdapter().getConfParticipant(uri).getStatus();
    }

    /** Runs the app until the condition holds (the service polls the platform every 2 s). */
    private static void until(Activity conf, BooleanSupplier condition) {
        // A 15 s wall-clock deadline spans about seven 2 s polls of the service.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(Host.describe(conf), System.currentTimeMillis() < end);
            Host.next(200);
        }
    }

    /** Start can be pressed again (nothing busy) and reads as start. */
    private static boolean startable(Activity conf) {
        return control(conf).isEnabled() && conf.findViewById(R.id.confBusy).getVisibility() != View.VISIBLE
                && conf.getString(R.string.conference_control_start).equals(String.valueOf(control(conf).getContentDescription()));
    }

    @Test
    public void addStartFollowMuteDropAndEnd() {
        // The contact must exist before the screen opens so the picker lists it.
        ListsTest.contact("Sam Jones", "01632 960555");
        Activity conf = open(true);
        assertTrue(Host.describe(conf).contains(conf.getString(R.string.conf_myself)));
        // With no participants yet, the start control is disabled.
        assertFalse(control(conf).isEnabled());

        addNumber(conf, GUEST);
        Activity contacts = add(conf, 1);
        ((ListView) contacts.findViewById(R.id.lsComposer)).performItemClick(null, 0, 0);
        Host.settle();
        ListView numbers = contacts.findViewById(R.id.show_contact_list);
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        Host.result(conf, contacts);
        String listed = Host.describe(conf);
        // The contact's stored 01632 960555 is shown as +441632 960555, and the typed guest as
        // GUEST_SHOWN.
        assertTrue(listed, listed.contains("Sam Jones\n  [TextView] +441632 960555") && listed.contains("] " + GUEST_SHOWN + "\n"));

        start(conf);
        // All three legs, including the app's own, must come up before the control reads as End.
        until(conf, () -> live(conf, "Sam Jones") && live(conf, GUEST_SHOWN) && live(conf, conf.getString(R.string.conf_myself)));
        assertEquals(conf.getString(R.string.conference_control_end), control(conf).getContentDescription());
        assertTrue(muted(conf, "Sam Jones", false));

        // Each click sends a mute or unmute, and until waits for the platform to report it back.
        row(conf, "Sam Jones").findViewById(R.id.conf_mute).performClick();
        until(conf, () -> muted(conf, "Sam Jones", true));
        row(conf, "Sam Jones").findViewById(R.id.conf_mute).performClick();
        until(conf, () -> muted(conf, "Sam Jones", false));

        row(conf, GUEST_SHOWN).findViewById(R.id.conf_end_call).performClick();
        // Dropping one guest ends only that leg. The conference stays active because another guest
        // is still live.
        until(conf, () -> "TERMINATED".equals(leg(GUEST_URI)));
        assertFalse(live(conf, GUEST_SHOWN));
        assertTrue(ConferenceService.isConferenceActive() && live(conf, "Sam Jones"));

        control(conf).performClick();
        // The control ends the whole conference, and the screen returns to a startable state.
        until(conf, () -> !ConferenceService.isConferenceActive() && startable(conf));
        assertFalse(live(conf, "Sam Jones"));
    }

    /** Back from the call the platform places to the app (the host): the running conference screen; dropping the last guest ends it. */
    @Test
    public void returnToConferenceFromTheCallAndEndWithTheLastGuest() {
        Activity conf = open(true);
        addNumber(conf, GUEST);
        start(conf);
        until(conf, () -> live(conf, GUEST_SHOWN));

        // A call offered to the SIP core plays the call the platform places to the app, which the
        // app shows as an incoming call.
        LinphoneManager.getLc().offerIncomingCall("<sip:+441632960100@127.0.0.1>");
        Activity ringing = Host.follow(conf, 1000);
        assertTrue(ringing instanceof IncomingCallActivity);
        ringing.findViewById(R.id.Accept).performClick();
        Activity call = Host.follow(ringing, 1000);
        assertTrue(call instanceof OVAIncallActivity);
        View back = call.findViewById(R.id.btn_return_to_conference);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // assertSame proves the running conference screen is brought back rather than a new one
        // being started.
        assertSame(conf, Host.follow(call, 1000));
        assertTrue(call.isFinishing());
        assertTrue(live(conf, GUEST_SHOWN));

        row(conf, GUEST_SHOWN).findViewById(R.id.conf_end_call).performClick();
        // Dropping the only guest ends the conference as a whole, and the SIP call it carried is
        // gone afterwards.
        until(conf, () -> !ConferenceService.isConferenceActive() && startable(conf));
        Host.settle();
        assertNull(LinphoneManager.getLc().getCurrentCall());
    }

    /**
     * Sets Wi-Fi and mobile both connected or both disconnected, so the connection check sees one
     * state for every network type it reads.
     */
    private static void network(Context context, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void withoutNetworkOrSipRegistrationTheConferenceShowsItsDialogs() {
        Activity conf = open(false);
        // With no SIP service created, the screen shows the dialog_7_4_9 title as soon as it
        // opens.
        assertTrue(Host.describe(conf).contains(conf.getString(R.string.dialog_7_4_9_title)));
        addNumber(conf, GUEST);
        // The same number is added twice, which brings up the dialog_7_4_2_3 title.
        addNumber(conf, GUEST);
        assertTrue(Host.describe(conf).contains(conf.getString(R.string.dialog_7_4_2_3_title)));

        network(conf, false);
        // With every network down, Start shows the dialog_7_4_8 title and leaves the control
        // startable.
        start(conf);
        Host.next(1000);
        assertTrue(Host.describe(conf).contains(conf.getString(R.string.dialog_7_4_8_title)));
        assertTrue(startable(conf));

        network(conf, true);
        // With the network back but still no SIP, Start shows the dialog_7_4_9 title again and no
        // conference begins.
        start(conf);
        Host.next(1000);
        String shown = Host.describe(conf);
        assertTrue(shown, shown.contains(conf.getString(R.string.dialog_7_4_9_title)));
        assertFalse(ConferenceService.isConferenceActive());
        assertTrue(startable(conf));
    }
}
