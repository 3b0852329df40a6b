/*
 * Signs in through the shared sign-in helper and reads the platform that the signed-in application
 * object holds, to check which backend accepted each account. StubServer is started once for the
 * class, before any test runs. The Calabash test first marks Calabash setup as complete in its
 * preferences, and only then signs in.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.utils.Calabash;
import com.bt.voiceapps.ova.arc.ARCPlatform;
import com.bt.voiceapps.ova.calabash.CalabashPlatform;
import com.bt.voiceapps.ova.service.OVAApplication;
import com.bt.voiceapps.ova.view.OVAMainTabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** Signing in lands on the platform that accepts the account: the environments are tried in the file's order. */
@RunWith(RobolectricTestRunner.class)
public class PlatformsSignInTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /**
     * Fails the test unless sign-in ends on the main tab screen. It then returns the platform held
     * by that screen's application, which must be an OVAApplication or the cast throws.
     */
    private static VoicePlatform signedInPlatform(String user, String password) {
        Activity tabs = StartAndSignInTest.signIn(user, password);
        assertTrue(tabs instanceof OVAMainTabActivity);
        return ((OVAApplication) tabs.getApplication()).getPlatform();
    }

    @Test
    public void arcUserLandsOnArcWithDevicesAndUser() {
        VoicePlatform platform = signedInPlatform("441632960200", "arc12345");
        assertTrue(platform instanceof ARCPlatform);
        assertEquals("Jordan", platform.getUser().getFirstname());
        assertTrue(platform.getDevices().getCount() > 0);
    }

    @Test
    public void calabashAccountLandsOnCalabash() {
        // commit writes the flag synchronously, so it is already stored when the sign-in below
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(Calabash.CALABASH_PREFS, 0).edit()
                .putBoolean(Calabash.SETUP_IS_COMPLETE, true).commit();
        VoicePlatform platform = signedInPlatform("ova_calabash", "pass1234");
        assertTrue(platform instanceof CalabashPlatform);
        assertTrue(platform.getUser() != null);
    }
}
