/*
 * Runs the app under Robolectric from launch through sign-in, against a stub server that the class
 * starts once before any test. signIn follows the launcher to the login screen, fills both fields,
 * clicks the login button and returns the activity Host.follow reaches within 8000 ms, so a failed
 * sign-in returns the login screen itself. The tests check four things: correct details reach the
 * tab screen and persist across later launches; a start stopped mid-check resumes when it comes
 * back; a bad password or an empty field raises its dialog; and the reset button opens a view
 * intent.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bt.voiceapps.ova.view.OVALoginActivity;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;
import com.bt.voiceapps.ova.view.OVASplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.Host;
import stub.server.StubServer;

/** The start and signing in, as the launcher and the login screen run them. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    static final String USER = "441632960100";
    static final String PASSWORD = "zalbera1";

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** Signs in on the login screen the launcher reaches and returns the screen the app then opens. */
    static Activity signIn(String user, String password) {
        // The assertion fails the calling test if the launch leads anywhere but the login screen.
        Activity login = Host.follow(Host.launch(), 3000);
        assertTrue(login instanceof OVALoginActivity);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return Host.follow(login, 8000);
    }

    @Test
    public void launcherShowsLoginThenTheTabsOnceSignedIn() {
        Activity tabs = signIn(USER, PASSWORD);
        assertTrue(tabs instanceof OVAMainTabActivity);
        // The expected saved name is not USER as typed, so this checks what the sign-in stores
        // under that key rather than an echo of the field.
        assertEquals("441632960101", PreferenceManager.getDefaultSharedPreferences(tabs)
                .getString("pref_username_key", null));
        // A second launch in the same test skips the login screen, since the sign-in state from
        // above is still stored.
        assertTrue(Host.follow(Host.launch(), 8000) instanceof OVAMainTabActivity);

        // A start left before its check ends opens no screen; coming back to it checks again.
        ActivityController<OVASplashActivity> splash = Robolectric.buildActivity(OVASplashActivity.class).setup();
        splash.pause().stop();
        // Nothing may start within 1000 ms while the splash is stopped.
        assertNull(Host.next(1000));
        splash.start();
        assertTrue(Host.follow(splash.get(), 8000) instanceof OVAMainTabActivity);
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirDialogs() {
        Activity login = signIn(USER, "wrong");
        assertTrue(login instanceof OVALoginActivity);
        assertTrue(Host.describe(login).contains(login.getString(R.string.dialog_2_3_title)));

        ((TextView) login.findViewById(R.id.username)).setText("");
        login.findViewById(R.id.btn_login).performClick();
        // The returned activity is dropped; the dialog is looked for on the login screen itself.
        Host.follow(login, 3000);
        assertTrue(Host.describe(login).contains(login.getString(R.string.dialog_2_3_1_title)));
    }

    @Test
    public void forgotPasswordOpensItsPage() {
        Activity login = Host.follow(Host.launch(), 3000);
        login.findViewById(R.id.btn_reset_password).performClick();
        // The button leaves the app, so the check reads the intent recorded on the application's
        // shadow instead of a new screen.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(login.getString(R.string.url_forgot_password), page.getDataString());
    }
}
