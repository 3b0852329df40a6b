package com.bt.voiceapps.ova;

import android.app.Activity;
import android.app.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Host;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void explore() {
        TabActivity tabs = (TabActivity) StartAndSignInTest.signIn("441632960100", "zalbera1");
        for (int i = 1; i < 4; i++) {
            tabs.getTabHost().setCurrentTab(i);
            Host.settle();
            Activity a = tabs.getLocalActivityManager().getCurrentActivity();
            System.out.println("TAB " + i + " " + a);
            Host.follow(a, 3000);
            System.out.println(Host.describe(a));
        }
    }
}
