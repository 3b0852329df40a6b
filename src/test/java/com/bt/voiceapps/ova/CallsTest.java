package com.bt.voiceapps.ova;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;

import com.bt.voiceapps.ova.view.OVADialerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Host;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void explore() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        Activity dialer = ((TabActivity) tabs).getCurrentActivity();
        System.out.println("DIALER " + dialer + " tab=" + ((TabActivity) tabs).getTabHost().getCurrentTab() + " n=" + ((TabActivity) tabs).getTabHost().getTabWidget().getChildCount() + " lam=" + ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity() + " view=" + ((TabActivity) tabs).getTabHost().getCurrentView());
        assertTrue(dialer instanceof OVADialerActivity);
        for (int id : new int[] {R.id.Digit00, R.id.Digit1, R.id.Digit6, R.id.Digit3, R.id.Digit2, R.id.Digit9, R.id.Digit6, R.id.Digit00, R.id.Digit5, R.id.Digit5, R.id.Digit5}) {
            dialer.findViewById(id).performClick();
        }
        System.out.println(Host.describe(dialer));
        dialer.findViewById(R.id.Call).performClick();
        Activity incall = Host.follow(dialer, 3000);
        System.out.println("AFTER " + Host.describe(incall));
    }
}
