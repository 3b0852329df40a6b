/*
 * Drives the app's calling features end to end under Robolectric, against a stub server and the
 * SIP stack bound to the main-loop scheduler. Each test signs in through keypad(), which also
 * creates the SIP service, then presses real buttons and reads what follows through Host: the next
 * intent fired, or the next screen opened. Helpers type digits, choose the calling route through
 * the shared preference, collect dialog texts and play Android's lifecycle part for screens that
 * finish. Timing runs off the paused main looper, so passes() and waitFor() advance or settle it
 * until the expected state appears. Per-test state is the tabs activity, the service controller
 * and the list of media players created.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.receiver.CallReceiver;
import com.bt.voiceapps.core.view.CallTypeChooserActivity;
import com.bt.voiceapps.core.view.IncomingCallActivity;
import com.bt.voiceapps.ova.view.ConferenceControlActivity;
import com.bt.voiceapps.ova.view.OVACallFailedActivity;
import com.bt.voiceapps.ova.view.OVAIncallActivity;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import stub.Host;
import stub.server.StubServer;

/** The calling jobs: the keypad's routes, the in-call screen, call failed, bridges, incoming calls and calls from other apps. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * Typed digit by digit through DIGITS; once placed over VoIP the asserts expect it as
     * "+441632960555", and the failed-call screen hands that form to the mobile network.
     */
    private static final String NUMBER = "01632960555";
    /**
     * Indexed by digit value, so c - '0' picks the key: '5' gives index 5, Digit5, and '0' gives
     * index 0, Digit00.
     */
    private static final int[] DIGITS = {R.id.Digit00, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5,
            R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9};

    /**
     * Set by keypad(); backToTabs() and bridgeControls() resume and follow it, so those helpers
     * need keypad() to have run first.
     */
    private Activity tabs;
    /**
     * Kept so sipDown() can destroy the service that keypad() created; stays null if a test never
     * calls keypad().
     */
    private ServiceController<LinphoneService> sip;
    /**
     * Filled in creation order by the create listener; tests read index 0 and 1 to learn which
     * tone each failure played. JUnit makes a new instance per test, so the list starts empty each
     * time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * The stub server starts once for the class; freshProcess() only resets it between tests.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** A new process: the app's singletons that hold the last test's application, database or session start empty. */
    @Before
    public void freshProcess() throws Exception {
        // Server state is reset before the new process so sign-in in this test sees the stub's
        // starting data.
        StubServer.reset();
        Host.newProcess();
        // The phone's media player: every sound plays for a second; the tones the app plays are noted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player the app creates is appended here, so players.get(0) is the first sound of
        // the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void sipDown() {
        // Settling after destroy lets the shutdown work the service queued run before the next
        // test's process starts.
        if (sip != null) {
            sip.destroy();
            Host.settle();
        }
    }

    /** Signs in, brings up the SIP service the tabs bind and opens the keypad tab. */
    private Activity keypad() {
        // Follows the launched screen to the next one within a second; its username and password
        // fields are then filled.
        Activity login = Host.follow(Host.launch(), 1000);
        ((TextView) login.findViewById(R.id.username)).setText(StartAndSignInTest.USER);
        ((TextView) login.findViewById(R.id.password)).setText(StartAndSignInTest.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // Sign-in goes to the server, so up to three seconds are allowed for the tabs to open.
        tabs = Host.follow(login, 3000);
        assertTrue(tabs instanceof OVAMainTabActivity);
        // create() runs only onCreate; the SIP stack that LinphoneManager.getLc() returns is used
        // by every test after this.
        sip = Robolectric.buildService(LinphoneService.class).create();
        Host.settle();
        // Returns the activity behind the keypad tab, which tests treat as the dialer.
        return ListsTest.tab(tabs, R.string.tab_keypad);
    }

    private static void type(Activity screen, String number) {
        for (char c : number.toCharArray()) {
            // Only digits and '#' are allowed: any other character gives an index outside DIGITS,
            // so '*' or '+' would throw.
            screen.findViewById(c == '#' ? R.id.DigitHash : DIGITS[c - '0']).performClick();
        }
    }

    /** Types the number, presses Call and returns the screen the app then opens. */
    private static Activity dial(Activity dialer, String number) {
        type(dialer, number);
        dialer.findViewById(R.id.Call).performClick();
        // Host.follow fails the test if no screen opens within a second.
        return Host.follow(dialer, 1000);
    }

    private static void callUsing(String value) {
        // commit() writes at once, so the next Call press reads the new route.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_call_using", value).commit();
    }

    private static void passes(long seconds) {
        // Moves the main looper's clock forward and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        // Casts the newest dialog, so it throws if the latest shown is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts of every dialog shown so far, open or closed since. */
    private static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Title first, then each text view in tree order, one per line; that order gives "Call
            // Started\n...\nHome\n" in the callback assert.
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getTitle() != null) {
                out.append(shadowOf((AlertDialog) d).getTitle()).append('\n');
            }
            // Closed dialogs stay in the shown list, so a dialog can be checked after it has gone.
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Depth-first walk: a TextView adds its text and ends the branch; views that are neither
        // are skipped.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Android's part once a screen has finished: it is destroyed, or, for the tabs below it, resumed again. */
    private static void destroy(Activity finished) {
        // Pause, stop, destroy: the order Android uses when a finished activity goes away.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(finished);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(finished);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(finished);
    }

    private void backToTabs() {
        // Only onResume is called; the tabs react to it by opening whatever screen the running
        // call needs.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(tabs);
    }

    /** The platform's device and bridge changes refuse the UI thread. */
    private static void offTheUiThread(Runnable work) throws InterruptedException {
        Thread worker = new Thread(work);
        worker.start();
        // join() blocks until the work has run, so the device or bridge change is in place before
        // the next step.
        worker.join();
    }

    private static LinphoneCall call() {
        // Null when the stack holds no call.
        return LinphoneManager.getLc().getCurrentCall();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 100 settle rounds, stopping early once the condition holds; it returns quietly
        // on timeout, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Host.settle();
        }
    }

    private static void hangUp(Activity incall) {
        incall.findViewById(R.id.end_call_button).performClick();
        // The stack must leave the call and the screen must finish before its lifecycle is ended.
        waitFor(() -> !LinphoneManager.getLc().isIncall() && incall.isFinishing());
        destroy(incall);
    }

    @Test
    public void dialANumberByEachCallingRoute() throws Exception {
        Activity dialer = keypad();

        // VoIP over the SIP stand-in: the in-call screen places the call. No contact holds the number.
        type(dialer, NUMBER);
        // Empty contact text means no saved contact matched the typed number.
        assertEquals("", text(dialer, R.id.ContactText));
        dialer.findViewById(R.id.Call).performClick();
        Activity incall = Host.follow(dialer, 1000);
        assertTrue(incall instanceof OVAIncallActivity);
        // The typed 01632960555 reaches the stack as user name +441632960555.
        assertEquals("+441632960555", call().getRemoteAddress().getUserName());
        hangUp(incall);
        // Three seconds of looper time pass before the next dial.
        passes(3);

        // The mobile network: the phone is handed the number.
        callUsing(dialer.getString(R.string.oma_call));
        type(dialer, NUMBER);
        dialer.findViewById(R.id.Call).performClick();
        // The mobile route opens no screen of its own; the test reads the ACTION_CALL intent it
        // fires.
        Intent mobile = Host.next(1000);
        assertEquals(Intent.ACTION_CALL, mobile.getAction());
        assertEquals("tel:" + NUMBER, mobile.getDataString());
        passes(3);

        // A callback to the home phone, set up by the platform.
        Device home = new Device();
        home.setAddress("tel:+447700900123");
        home.setDescription("Home");
        // addDevice refuses the UI thread, hence the worker.
        offTheUiThread(() -> ((VoiceApplication) dialer.getApplication()).getPlatform().addDevice(home));
        // The route value is the device address, the same one given to home just above.
        callUsing("tel:+447700900123");
        dial(dialer, NUMBER);
        // The platform sets the callback up on other threads, so the dialog may need several
        // settle rounds.
        waitFor(() -> dialogs().contains("Call Started"));
        assertTrue(dialogs(), dialogs().contains("Call Started\nWe are calling your phone now. Answer it to be connected.\nHome\n"));
        assertTrue(dialogs().contains("960555"));
        passes(3);

        // Ask me: the choice of routes; calling with this app opens the in-call screen.
        callUsing(dialer.getString(R.string.ask_me_everytime));
        type(dialer, NUMBER);
        dialer.findViewById(R.id.Call).performClick();
        Host.settle();
        // Items 0 and 1 hold the two routes as Device entries; the positive button takes this
        // app's route.
        assertEquals(dialer.getString(R.string.pref_calling_call_using_ova), shadowOf(alert()).getTitle());
        assertEquals(dialer.getString(R.string.call_directly), ((Device) alert().getListView().getAdapter().getItem(0)).getDescription());
        assertEquals(dialer.getString(R.string.call_back), ((Device) alert().getListView().getAdapter().getItem(1)).getDescription());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        incall = Host.follow(dialer, 1000);
        assertTrue(incall instanceof OVAIncallActivity);
        hangUp(incall);
        passes(3);

        // An emergency number goes to the phone's dialler while a mobile operator is there.
        shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("23415");
        type(dialer, "999");
        dialer.findViewById(R.id.Call).performClick();
        Intent emergency = Host.next(1000);
        assertEquals(Intent.ACTION_DIAL, emergency.getAction());
        assertEquals("tel:999", emergency.getDataString());
    }

    @Test
    public void inCallControls() {
        Activity dialer = keypad();
        // Stored with a space, yet the typed number without it still matches the contact.
        ListsTest.contact("Sam Jones", "01632 960555");
        type(dialer, NUMBER);
        assertEquals("Sam Jones - mobile", text(dialer, R.id.ContactText));
        // A number that already belongs to a contact leaves Add Contact disabled.
        assertFalse(dialer.findViewById(R.id.AddContact).isEnabled());
        dialer.findViewById(R.id.Call).performClick();
        Activity incall = Host.follow(dialer, 1000);
        assertEquals("Sam Jones", text(incall, R.id.CallerName));
        assertEquals("Mobile", text(incall, R.id.phoneType));

        // The timer counts the seconds since the call connected.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        waitFor(() -> text(incall, R.id.incallElapsedTime).equals("65"));
        assertEquals("65", text(incall, R.id.incallElapsedTime));

        incall.findViewById(R.id.mute_toggle_button).performClick();
        assertTrue(LinphoneManager.getLc().isMicMuted());
        incall.findViewById(R.id.mute_toggle_button).performClick();
        assertFalse(LinphoneManager.getLc().isMicMuted());

        // Speaker, then earpiece, from the audio route chooser.
        AudioManager audio = (AudioManager) incall.getSystemService(Context.AUDIO_SERVICE);
        incall.findViewById(R.id.speaker_toggle_button).performClick();
        // Item 0 is the speaker and item 1 the earpiece, as the speakerphone asserts show.
        shadowOf(alert()).clickOnItem(0);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(audio.isSpeakerphoneOn());
        incall.findViewById(R.id.speaker_toggle_button).performClick();
        shadowOf(alert()).clickOnItem(1);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(audio.isSpeakerphoneOn());

        // The keypad sends its keys as DTMF.
        incall.findViewById(R.id.show_keypad_button).performClick();
        // The keypad button turns the flipper to the in-call dialer view.
        assertEquals(R.id.incall_dialer_view, ((ViewFlipper) incall.findViewById(R.id.flipper)).getCurrentView().getId());
        type(incall, "50#");
        // The call keeps every DTMF key sent as one string, so "50#" is the whole sequence.
        waitFor(() -> call().getDtmfSent().equals("50#"));
        assertEquals("50#", call().getDtmfSent());

        // Hanging up shows the summary with the call's length.
        incall.findViewById(R.id.end_call_button).performClick();
        // The summary shows at once on the press, before the stack has ended the call.
        assertEquals(View.VISIBLE, incall.findViewById(R.id.end_call_text).getVisibility());
        assertEquals(View.GONE, incall.findViewById(R.id.incall_button_panel).getVisibility());
        // The final duration matches the 65 seconds the timer showed.
        assertEquals("65", text(incall, R.id.incall_final_duration));
        waitFor(() -> !LinphoneManager.getLc().isIncall() && incall.isFinishing());
    }

    @Test
    public void volumeKeysStepTheCallVolumeOnceAndBackLeavesTheCallRunning() {
        Activity dialer = keypad();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starts at 3 so each step shows: one Volume Up on the dialer gives 4, one in the call
        // gives 5, never two steps per press.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        // Sets the device model string the shadow reports for this test.
        ShadowBuild.setDevice("GT-I9000");
        dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        Activity incall = dial(dialer, NUMBER);
        incall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        incall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        incall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back finishes the in-call screen and sends the user home, while the call itself stays
        // up.
        assertTrue(incall.isFinishing());
        assertTrue(Host.next(500).hasCategory(Intent.CATEGORY_HOME));
        destroy(incall);
        assertTrue(LinphoneManager.getLc().isIncall());

        // Back on the tabs, the running call's screen opens again.
        backToTabs();
        // Resuming the tabs with a call still running reopens the in-call screen.
        Activity again = Host.follow(tabs, 1000);
        assertTrue(again instanceof OVAIncallActivity);
        // No contact matches, so the name field shows the number in its +44 form.
        assertEquals("+441632960555", text(again, R.id.CallerName));
        hangUp(again);
    }

    @Test
    public void failingCallPlaysItsToneAndOffersTheMobileNetwork() {
        Activity dialer = keypad();

        // The SIP stack loses the network as the call starts: 503, the error tone, then the call-failed screen.
        type(dialer, NUMBER);
        dialer.findViewById(R.id.Call).performClick();
        // The intent is taken before its screen starts, so the network can drop before the in-call
        // screen places the call.
        Intent placing = Host.next(1000);
        LinphoneManager.getLc().setNetworkReachable(false);
        Activity incall = Host.start(placing);
        Activity failed = Host.follow(incall, 1000);
        assertTrue(failed instanceof OVACallFailedActivity);
        // The first player created holds nu_tone, the tone for the failed start.
        assertEquals(R.raw.nu_tone, players.get(0).getSourceResId());
        waitFor(incall::isFinishing);
        destroy(incall);

        failed.findViewById(R.id.call_failed_call_using_mobile_network).performClick();
        Intent mobile = Host.next(500);
        assertEquals(Intent.ACTION_CALL, mobile.getAction());
        // The mobile network gets the number in its +44 form.
        assertEquals("tel:+441632960555", mobile.getDataString());
        assertTrue(failed.isFinishing());

        // A connected call that loses its media plays the failure tone, then the tabs offer another way to call.
        LinphoneManager.getLc().setNetworkReachable(true);
        // Settling and three seconds let the stack register again before the next dial.
        Host.settle();
        passes(3);
        incall = dial(dialer, NUMBER);
        assertTrue(incall instanceof OVAIncallActivity);
        // The call is already connected here, so losing the network now ends a running call.
        LinphoneManager.getLc().setNetworkReachable(false);
        Activity retry = Host.follow(incall, 1000);
        // The second player of the test holds the slower failure tone.
        assertEquals(R.raw.failed_400_3_slower, players.get(1).getSourceResId());
        assertTrue(retry instanceof OVAMainTabActivity);
        // After this failure the tabs open, not the call-failed screen, and their dialog offers
        // another route.
        assertTrue(dialogs().contains(retry.getString(R.string.dialog_3_4b_message)));
    }

    @Test
    public void addTheDialledNumberToContacts() {
        Activity dialer = keypad();
        // Registers a contacts activity for the show-or-create intent with this tel: data so the
        // package manager resolves it.
        Intent create = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + NUMBER));
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new android.content.pm.ActivityInfo();
        contactsApp.activityInfo.packageName = "com.android.contacts";
        contactsApp.activityInfo.name = "com.android.contacts.ShowOrCreateActivity";
        shadowOf(dialer.getPackageManager()).addResolveInfoForIntent(create, contactsApp);

        // Disabled while the field is empty; an unmatched number enables it.
        assertFalse(dialer.findViewById(R.id.AddContact).isEnabled());
        type(dialer, NUMBER);
        assertTrue(dialer.findViewById(R.id.AddContact).isEnabled());
        dialer.findViewById(R.id.AddContact).performClick();
        // The intent carries the typed number as a tel: URI.
        Intent contact = Host.next(500);
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("tel:" + NUMBER, contact.getDataString());
    }

    @Test
    public void incomingCallAnsweredThenAnotherDeclined() {
        keypad();
        // The first offer has a display name, which the ringing screen shows.
        LinphoneManager.getLc().offerIncomingCall("\"Bob\" <sip:0777@127.0.0.1>");
        Activity ringing = Host.follow(tabs, 1000);
        assertTrue(ringing instanceof IncomingCallActivity);
        assertEquals("Bob", text(ringing, R.id.CallerName));
        ringing.findViewById(R.id.Accept).performClick();
        Activity incall = Host.follow(ringing, 1000);
        assertTrue(incall instanceof OVAIncallActivity);
        // Accepting brings the call to StreamsRunning, so media flows.
        assertEquals(LinphoneCall.State.StreamsRunning, call().getState());
        hangUp(incall);

        // Without a display name the ringing screen shows the SIP user part.
        LinphoneManager.getLc().offerIncomingCall("sip:0888@127.0.0.1");
        ringing = Host.follow(tabs, 1000);
        assertTrue(ringing instanceof IncomingCallActivity);
        assertEquals("0888", text(ringing, R.id.CallerName));
        ringing.findViewById(R.id.Decline).performClick();
        Host.settle();
        assertTrue(ringing.isFinishing());
        assertFalse(LinphoneManager.getLc().isIncall());
        // Declining opens no other screen and leaves no call.
        assertNull(Host.next(500));
    }

    private static void longPressHash(Activity dialer) {
        // A long press on '#' opens the bridge dialing flow.
        dialer.findViewById(R.id.DigitHash).performLongClick();
        Host.settle();
    }

    private static void press(Activity controls, int key) {
        View button = controls.findViewById(key);
        // The bridge keys get raw touch down and up events, not a click; both events use time 0
        // and point 0,0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A bridge call's screen hands over to the bridge once its streams run; the tabs then reopen it with the bridge keys. */
    private Activity bridgeControls(Activity incall) {
        // The in-call screen finishes once the bridge takes over, and the tabs must be resumed to
        // reopen it.
        waitFor(incall::isFinishing);
        destroy(incall);
        backToTabs();
        Activity again = Host.follow(tabs, 1000);
        assertTrue(again instanceof OVAIncallActivity);
        // On a bridge call this button opens the bridge controls.
        again.findViewById(R.id.add_contact_button).performClick();
        Activity controls = Host.follow(again, 1000);
        assertTrue(controls instanceof ConferenceControlActivity);
        return controls;
    }

    @Test
    public void dialASavedBridgeByLongPressOnHash() throws Exception {
        Activity dialer = keypad();
        VoicePlatform platform = ((VoiceApplication) dialer.getApplication()).getPlatform();
        List<Bridge> bridges = platform.getBridges().makeList();
        // The stub server supplies two bridges, so the first long press shows a chooser.
        assertEquals(2, bridges.size());

        // Several bridges: the chooser dials the one picked, here the company bridge, as a participant.
        longPressHash(dialer);
        assertEquals(2, alert().getListView().getAdapter().getCount());
        // The negative button dials the bridge the chooser picks, joining as a participant.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Activity incall = Host.follow(dialer, 1000);
        assertEquals("+441632960901", call().getRemoteAddress().getUserName());
        Activity controls = bridgeControls(incall);
        // As participant only key 1 is enabled here; keys 3 and 9 stay off.
        assertTrue(controls.findViewById(R.id.confBut1).isEnabled());
        assertFalse(controls.findViewById(R.id.confBut3).isEnabled());
        assertFalse(controls.findViewById(R.id.confBut9).isEnabled());
        controls.findViewById(R.id.conf_endcall).performClick();
        waitFor(() -> !LinphoneManager.getLc().isIncall() && controls.isFinishing());
        passes(3);

        // One bridge, with a chair code: joined as the chairperson, its PIN goes as DTMF and the bridge keys send theirs.
        offTheUiThread(() -> platform.removeBridge(bridges.get(0)));
        longPressHash(dialer);
        assertEquals(dialer.getString(R.string.bridge_join_as), shadowOf(alert()).getTitle());
        // Here the negative button joins as chairperson.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        incall = Host.follow(dialer, 1000);
        assertEquals("+441632960900", call().getRemoteAddress().getUserName());
        LinphoneCall bridgeCall = call();
        // The chair PIN "1234#" is sent as DTMF once the call runs, so it is awaited.
        waitFor(() -> bridgeCall.getDtmfSent().contains("1234#"));
        assertTrue(bridgeCall.getDtmfSent(), bridgeCall.getDtmfSent().contains("1234#"));
        Activity chair = bridgeControls(incall);
        // The chair gets key 3 but not key 2.
        assertTrue(chair.findViewById(R.id.confBut3).isEnabled());
        assertFalse(chair.findViewById(R.id.confBut2).isEnabled());
        press(chair, R.id.confBut3);
        // Key 3 sends "*2" as its DTMF.
        waitFor(() -> bridgeCall.getDtmfSent().endsWith("*2"));
        assertTrue(bridgeCall.getDtmfSent(), bridgeCall.getDtmfSent().endsWith("*2"));
        press(chair, R.id.confBut1);
        // Key 1 mutes the microphone.
        assertTrue(LinphoneManager.getLc().isMicMuted());
        chair.findViewById(R.id.conf_endcall).performClick();
        waitFor(() -> !LinphoneManager.getLc().isIncall() && chair.isFinishing());
        passes(3);

        // No bridge: the dialog that says so.
        offTheUiThread(() -> platform.removeBridge(bridges.get(1)));
        longPressHash(dialer);
        // With no bridges left, the long press shows this dialog and places no call.
        assertTrue(dialogs().contains(dialer.getString(R.string.dialog_7_2_5_message)));
    }

    /** The phone's part of a call started in another app: the ordered NEW_OUTGOING_CALL broadcast; returns the number it dials, or null. */
    private static String outgoingCall(String number) {
        // "unset" tells a final receiver that never ran apart from one that read null result data.
        String[] dialled = {"unset"};
        // The number is also the broadcast's initial result data; the app's receivers run first
        // and may change or clear it.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The final receiver sees the data left after the app's receivers: null
                        // means the phone places no call.
                        dialled[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Delivers the ordered broadcast and the work it starts.
        Host.settle();
        return dialled[0];
    }

    @Test
    public void callStartedInAnotherAppIsPlacedTheWayTheUserChooses() {
        keypad();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        // The call is held back and the chooser asks; "the phone" lets the phone place it.
        assertNull(outgoingCall(NUMBER));
        Activity chooser = Host.start(Host.next(500));
        assertTrue(chooser instanceof CallTypeChooserActivity);
        assertEquals(chooser.getString(R.string.call_type_title), shadowOf(alert()).getTitle());
        // Item 1 is the phone: the app fires ACTION_CALL for the number again.
        shadowOf(alert()).clickOnItem(1);
        Intent again = Host.next(500);
        assertEquals(Intent.ACTION_CALL, again.getAction());
        assertEquals("tel:" + NUMBER, again.getDataString());
        // That second broadcast keeps the number, so the phone now places the call.
        assertEquals(NUMBER, outgoingCall(NUMBER));
        // The temporary route is cleared after one use, so the next call asks again.
        assertFalse(prefs.contains(CallReceiver.PREF_TEMP_FORCE_CALL_TYPE));

        // "This app": the phone's call is dropped and the app calls the number over VoIP.
        assertNull(outgoingCall(NUMBER));
        chooser = Host.start(Host.next(500));
        // Item 0 is this app; the intent it fires is read and dropped here.
        shadowOf(alert()).clickOnItem(0);
        Host.next(500);
        // The re-sent broadcast comes back null too: the phone's call is dropped.
        assertNull(outgoingCall(NUMBER));
        // The next intent opens the screen that leads to the in-call screen.
        Activity incall = Host.follow(Host.start(Host.next(500)), 1000);
        assertTrue(incall instanceof OVAIncallActivity);
        assertEquals("+441632960555", call().getRemoteAddress().getUserName());
    }

    @Test
    public void callWhileTheStackHasJustLostItsRegistrationIsRefusedNotHung() {
        Activity dialer = keypad();
        // The stack drops its registration with the network; the app has not heard yet.
        LinphoneManager.getLc().setNetworkReachable(false);
        // Runs exactly one task, not a full settle, so later notices stay queued and the
        // controller still reports the registration.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(RegistrationStateController.isRegistered());
        type(dialer, NUMBER);
        dialer.findViewById(R.id.Call).performClick();
        // The press is refused: no screen opens and the stack places no call.
        assertNull(Host.next(500));
        assertFalse(LinphoneManager.getLc().isIncall());

        // Registered again, the same call goes through.
        LinphoneManager.getLc().setNetworkReachable(true);
        Host.settle();
        // The number is still in the field, so pressing Call alone places it once registered
        // again.
        dialer.findViewById(R.id.Call).performClick();
        assertTrue(Host.follow(dialer, 1000) instanceof OVAIncallActivity);
    }
}
