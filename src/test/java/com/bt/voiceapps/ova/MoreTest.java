/*
 * Robolectric tests that drive the More tab of the signed-in app and the screens it opens, against
 * a stub server started once for the class. Each test first gets a fresh app process from Host.
 * Each test then taps rows, buttons, dialog buttons and links and checks the intent, page,
 * notification or mail that results. After each test the crash reporter's static state is reset,
 * any SIP service the test built is destroyed, and the log files the app wrote are deleted, so no
 * test sees another's leftovers. Shared helpers sign in, find rows by tag, unwrap mail choosers,
 * switch the network, and run the connection diagnostics until their progress dialog closes.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.handlers.CallHandlerPreprocessor;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.view.AboutActivity;
import com.bt.voiceapps.core.view.DiagnosticActivity;
import com.bt.voiceapps.core.view.OnlineFaqActivity;
import com.bt.voiceapps.ova.handlers.CrashReportHandler;
import com.bt.voiceapps.ova.view.FeedbackEmailActivity;
import com.bt.voiceapps.ova.view.FeedbackMainActivity;
import com.bt.voiceapps.ova.view.OVAHelpActivity;
import com.bt.voiceapps.ova.view.OVALoginActivity;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;
import com.bt.voiceapps.ova.view.OVAPreferences;
import com.bt.voiceapps.ova.zalbera.view.ConferenceActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.acra.ACRA;
import org.acra.log.ACRALog;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.Host;
import stub.server.StubServer;

/** The More tab and what it leads to: help, diagnostics, feedback, about, sign off, close; the crash report. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Holds the LinphoneService a test creates so processEnds can destroy it; it stays null in
     * tests that never build one.
     */
    private ServiceController<LinphoneService> sip;

    @BeforeClass
    public static void server() {
        // Started once per class; every test signs in against it.
        StubServer.start();
        // Also runs before the first test, so crash-reporter state left by earlier test classes in
        // the same JVM is cleared too.
        processDies();
    }

    /**
     * The JVM outlives the app's process: the crash reporter (ACRA) starts afresh with the next app and hands a crash on to the
     * system's handler, which here ends only the crashed thread.
     */
    static void processDies() {
        try {
            // Every static, non-final field of ACRA is nulled, except the one typed ACRALog, so
            // the next app initialises the reporter from scratch but keeps its logger;
            // setAccessible is needed because these fields are private.
            for (Field f : ACRA.class.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() != ACRALog.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        } catch (IllegalAccessException e) {
            // Wrapped as unchecked so the class setup and the per-test teardown need not declare
            // it.
            throw new IllegalStateException(e);
        }
        // An empty handler, so an exception nobody catches ends only its own thread and never
        // reaches the test runner.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
    }

    /** A new process: the app's singletons that hold the last test's application, database, session or SIP state start afresh. */
    @Before
    public void freshProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void processEnds() {
        // Runs after every test so a crash reporter the app installed during this test does not
        // carry into the next one.
        processDies();
        if (sip != null) sip.destroy();
        // Removes the crash log and the app log so the crash test's wait for a non-empty log and
        // the attached log path start from nothing; delete quietly returns false when the file is
        // absent.
        new File("/sdcard/" + CrashReportHandler.CRASH_LOGS_FILENAME).delete();
        new File("/sdcard/bt.log").delete();
    }

    /** Signs in and opens the More tab's screen as the tab does. */
    static Activity more() {
        // Signing in first yields the tab activity, whose package name confines the implicit MORE
        // intent to this app.
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        return Host.start(new Intent("com.bt.voiceapps.core.MORE").setPackage(tabs.getPackageName()));
    }

    /** Taps the More row with the label and returns what the app starts. */
    static Intent tap(Activity more, String label) {
        // Rows are matched by their view tag, not their visible text, and only children currently
        // laid out are searched; each match is clicked.
        ListView list = more.findViewById(R.id.more_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (label.equals(list.getChildAt(i).getTag())) list.getChildAt(i).performClick();
        // Returns whatever the app starts next; the Close test expects null here when nothing is
        // started.
        return Host.next(1000);
    }

    /**
     * An explicit intent names its class directly; an implicit one is resolved through the package
     * manager, which fails with a NullPointerException if nothing matches.
     */
    static String screen(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    static void tapDialog(int button) {
        // Clicks the button with this id in the most recently shown dialog, so the dialog must
        // already be up, hence the settle calls before it.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The mail the app hands over: the chooser's SEND_MULTIPLE intent. */
    static Intent mail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real mail sits inside the chooser as EXTRA_INTENT; both actions are asserted so a
        // wrong shape fails here rather than later.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        return mail;
    }

    static void network(boolean up) {
        // Both Wi-Fi and mobile are given the same state, so no other network type can make the
        // app think it is online; both stay marked available.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static String loadedUrl(Activity page) {
        // Cast to WebView because the shadow reports the last URL it was asked to load.
        return shadowOf((WebView) page.findViewById(R.id.faqs_webview)).getLastLoadedUrl();
    }

    @Test
    public void moreRowsOpenTheirScreensAndCloseStopsTheApp() {
        Activity more = more();
        assertEquals(ConferenceActivity.class.getName(), screen(tap(more, "Conference")));
        assertEquals(OVAPreferences.class.getName(), screen(tap(more, "Settings")));
        assertEquals(OVAHelpActivity.class.getName(), screen(tap(more, "Help")));
        assertEquals(AboutActivity.class.getName(), screen(tap(more, "About")));
        assertEquals(FeedbackMainActivity.class.getName(), screen(tap(more, "Leave Us Feedback")));

        // Creating the service starts SIP registration; settling lets it finish before
        // isRegistered is checked.
        sip = Robolectric.buildService(LinphoneService.class).create();
        Host.settle();
        assertTrue(RegistrationStateController.isRegistered());
        // Close starts no screen; it finishes the More activity and stops the SIP service.
        assertNull(tap(more, "Close"));
        assertTrue(more.isFinishing());
        Intent stopped = null;
        // Polls up to 100 times, advancing Host by 20 between tries, until a stopped service is
        // reported; if none appears, stopped stays null and the next line fails.
        for (int i = 0; i < 100 && (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) == null; i++) Host.next(20);
        assertEquals(LinphoneService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void helpOpensTheFaqAndTroubleshootingPages() {
        ListActivity help = (ListActivity) Host.follow(Host.start(tap(more(), "Help")), 1000);
        // Each pair is the page title and the file name appended to the faq_url string; row 0
        // gives faq_url followed by faq_ova2.html.
        String[][] rows = {{"FAQs", "faq_ova2.html"}, {"Troubleshooting", "troubleshooting_ova2.html"}};
        for (int i = 0; i < rows.length; i++) {
            ListView list = help.getListView();
            // The row view comes from the adapter rather than the list's children, so the click
            // works whether or not the list has laid itself out; position and id are both i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // The help list stays the origin, so each page is followed from it in turn.
            Activity page = Host.follow(help, 1000);
            assertTrue(page instanceof OnlineFaqActivity);
            assertEquals(rows[i][0], ((TextView) page.findViewById(R.id.help_title)).getText().toString());
            assertEquals(help.getString(R.string.faq_url) + rows[i][1], loadedUrl(page));
        }
    }

    @Test
    public void troubleshootingLinkOfANetworkErrorDialogOpensItsPageOffline() {
        Activity login = Host.follow(Host.launch(), 2000);
        // The network goes down before the sign-in tap so the login fails with the network-error
        // dialog.
        network(false);
        ((TextView) login.findViewById(R.id.username)).setText(StartAndSignInTest.USER);
        ((TextView) login.findViewById(R.id.password)).setText(StartAndSignInTest.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Host.follow(login, 1000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text);
        assertTrue(message.getText().toString().contains("Troubleshoot connectivity"));
        Spanned text = (Spanned) message.getText();
        // The first clickable span is clicked directly, with the message view as its widget, so
        // the check depends on the link being the first span.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Activity page = Host.follow(login, 1000);
        assertTrue(page instanceof OnlineFaqActivity);
        assertEquals("Troubleshoot connectivity", ((TextView) page.findViewById(R.id.help_title)).getText().toString());
        // Offline, the page is a bundled asset rather than a faq_url address.
        assertEquals("file:///android_asset/" + login.getString(R.string.offline_troubleshooting_wifi), loadedUrl(page));
    }

    @Test
    public void aboutShowsVersionAndLicencesAndTheUpdateCheckPostsTheNewerVersion() {
        Activity about = Host.follow(Host.start(tap(more(), "About")), 1000);
        assertTrue(Host.describe(about).contains("1.0 (Zalbera)"));
        about.findViewById(R.id.btn_software_license).performClick();
        assertEquals(about.getString(R.string.software_license_agreement_url),
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl());
        // Dismissed so that the next getLatestDialog returns the open-source dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        about.findViewById(R.id.btn_open_source).performClick();
        assertEquals(about.getString(R.string.open_source_license_url),
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        // The stand-in's version file names version 2; the installed one is 1.
        about.findViewById(R.id.btn_check_update).performClick();
        // Following for up to 2000 lets the update check fetch the version file and post its
        // notification.
        Host.follow(about, 2000);
        NotificationManager nm = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 fails with IndexOutOfBoundsException if no notification was posted.
        Notification update = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(about.getString(R.string.version_available_ticker), update.tickerText.toString());
        // The notification's content intent carries the latest-version URL as its data.
        assertEquals(about.getString(R.string.latest_version_url), shadowOf(update.contentIntent).getSavedIntent().getDataString());

        // Once version 2 is installed there is nothing newer.
        nm.cancelAll();
        // The shadow package info is changed in place, so the next check sees an installed version
        // code of 2 and finds nothing newer.
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 2;
        about.findViewById(R.id.btn_check_update).performClick();
        Host.follow(about, 2000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(Host.describe(about).contains(about.getString(R.string.version_no_update_message)));
    }

    @Test
    public void feedbackAndLogsAreMailedToTheSupportAddress() {
        Activity feedback = Host.follow(Host.start(tap(more(), "Leave Us Feedback")), 1000);
        feedback.findViewById(R.id.send_email).performClick();
        Activity form = Host.follow(feedback, 1000);
        assertTrue(form instanceof FeedbackEmailActivity);
        ((TextView) form.findViewById(R.id.feedback_text)).setText("Calls drop after a minute");
        // Typed text alone leaves Next disabled; choosing a category enables it.
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
        ((Spinner) form.findViewById(R.id.feedback_category)).setSelection(2);
        // Settling lets the spinner's selection listener run before Next is checked.
        Host.settle();
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        form.findViewById(R.id.btnNext).performClick();
        Intent mail = mail(Host.next(1000));
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Spinner position 2 gives element 1 of the ova2 entries as the subject, so the subject
        // index is one less than the position.
        assertEquals(form.getResources().getStringArray(R.array.feedback_spinner_entries_ova2)[1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the typed text; anything after it is not checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Calls drop after a minute"));

        feedback.findViewById(R.id.send_logs).performClick();
        Host.settle();
        // In this dialog the negative button is the one that goes on to the mail.
        tapDialog(R.id.neg_button);
        mail = mail(Host.next(3000));
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(feedback.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The app log attached here is the file that processEnds deletes.
        assertEquals("file:///sdcard/bt.log", mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());
    }

    @Test
    public void signOffAfterItsConfirmationReturnsToTheLogin() {
        Activity more = more();
        more.findViewById(R.id.signout_button).performClick();
        Host.settle();
        // The positive button in this confirmation starts nothing, as the null on the next line
        // shows; only the negative one signs off.
        tapDialog(R.id.pos_button);
        assertNull(Host.next(1000));
        more.findViewById(R.id.signout_button).performClick();
        Host.settle();
        tapDialog(R.id.neg_button);
        Activity login = Host.follow(more, 2000);
        assertTrue(login instanceof OVALoginActivity);
        // Signing off also clears the logged-in flag on the application.
        assertFalse(((VoiceApplication) login.getApplication()).hasLoggedIn());
    }

    @Test
    public void crashIsLoggedAndTheTabsThenOfferToMailIt() throws Exception {
        // The directory must exist for the crash handler to write its log there.
        new File("/sdcard").mkdirs();
        // Signing in starts the app, which installs its crash handling before the thread below
        // throws.
        StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        // Joining ends the thread; because the default handler does nothing, the test thread is
        // unaffected.
        crash.join();
        File log = new File("/sdcard/" + CrashReportHandler.CRASH_LOGS_FILENAME);
        // Waits up to 100 times 50 ms, about five seconds, because the log can still be being
        // written after the thread has died.
        for (int i = 0; i < 100 && log.length() == 0; i++) Thread.sleep(50);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("boom"));

        // A relaunch while signed in lands on the tabs, which see the crash log and offer to mail
        // it.
        Activity tabs = Host.follow(Host.launch(), 2000);
        assertTrue(tabs instanceof OVAMainTabActivity);
        assertTrue(Host.describe(tabs).contains(tabs.getString(R.string.dialog_2_0_title)));
        tapDialog(R.id.neg_button);
        Intent mail = mail(Host.next(1000));
        assertEquals("Crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(log), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    /**
     * Opens the diagnostics from the core's network-error dialog ("check my connection"; OVA's own preprocessor replaces that
     * dialog and hides the button), readies the host, then runs the connection test until its progress dialog closes.
     */
    private Activity diagnose(Activity tabs, Runnable before) {
        // The core preprocessor is called directly, with the tabs as context and null as the last
        // argument, to get the dialog that has the diagnostics button.
        new CallHandlerPreprocessor().preCallSelection("01632960555", tabs, null);
        Host.settle();
        tapDialog(R.id.network_error_dialog_button2);
        Activity diag = Host.follow(tabs, 500);
        assertTrue(diag instanceof DiagnosticActivity);
        // The host is changed only once the diagnostics screen is open, so only the connection
        // test sees the change.
        before.run();
        diag.findViewById(R.id.btn_test_connection).performClick();
        // Advances Host by 100 up to 150 times while the latest dialog, the progress dialog, is
        // still showing.
        for (int i = 0; i < 150 && ShadowDialog.getLatestDialog().isShowing(); i++) Host.next(100);
        return diag;
    }

    private static String shown(Activity diag) {
        // Title and description are joined with a bar, so startsWith checks the title and contains
        // can match either part.
        return ((TextView) diag.findViewById(R.id.diagResultTitle)).getText() + "|" + ((TextView) diag.findViewById(R.id.diagResultDesc)).getText();
    }

    @Test
    public void connectionDiagnosticsShowTheirResultPages() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        Activity diag = diagnose(tabs, () -> network(false));
        assertTrue(shown(diag).startsWith(tabs.getString(R.string.nw_no_internet_title)));
        diag.findViewById(R.id.btn_open_settings).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Host.next(500).getAction());
        // Opening the wireless settings also finishes the diagnostics screen.
        assertTrue(diag.isFinishing());

        network(true);
        diag = diagnose(tabs, () -> PreferenceManager.getDefaultSharedPreferences(tabs).edit().putString("sip_availability", "Never").commit());
        assertTrue(shown(diag).startsWith(tabs.getString(R.string.nw_settings_title)));
        // Restored so the next diagnosis can reach a registered SIP service.
        PreferenceManager.getDefaultSharedPreferences(tabs).edit().putString("sip_availability", "Always").commit();

        // Internet reached and the SIP service registers.
        diag = diagnose(tabs, () -> sip = Robolectric.buildService(LinphoneService.class).create());
        // nw_ok holds markup, so it is compared as the plain text Html.fromHtml renders.
        assertTrue(shown(diag).contains(Html.fromHtml(tabs.getString(R.string.nw_ok)).toString()));
    }

    @Test
    public void closedAccountDiagnosisOffersTheRestart() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        // The SIP server refuses the account's credentials.
        PreferenceManager.getDefaultSharedPreferences(tabs).edit().putString("pref_passwd_key", "").commit();
        // The service is created after the stored password is blanked, so its registration is
        // refused.
        Activity diag = diagnose(tabs, () -> sip = Robolectric.buildService(LinphoneService.class).create());
        assertTrue(shown(diag).startsWith(tabs.getString(R.string.sip_err_bad_acc_title)));
        // This result also shows the second description line.
        assertEquals(View.VISIBLE, diag.findViewById(R.id.diagResultDesc2).getVisibility());

        diag.findViewById(R.id.btn_restart).performClick();
        Activity login = Host.follow(diag, 2000);
        assertTrue(login instanceof OVALoginActivity);
        // Restarting stops the SIP service and sets the DIAG_RESTART preference before returning
        // to the login.
        assertEquals(LinphoneService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(tabs).getBoolean(DiagnosticActivity.DIAG_RESTART, false));
    }
}
