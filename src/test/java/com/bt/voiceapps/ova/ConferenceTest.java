package com.bt.voiceapps.ova;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;

import com.bt.voiceapps.ova.zalbera.view.ConferenceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Host;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void explore() {
        TabActivity tabs = (TabActivity) StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        tabs.getTabHost().setCurrentTabByTag(tabs.getString(R.string.tab_more));
        Host.settle();
        Activity more = tabs.getCurrentActivity();
        System.out.println("MORE: " + more + " tag=" + tabs.getTabHost().getCurrentTabTag() + " n=" + tabs.getTabWidget().getTabCount() + " lam=" + tabs.getLocalActivityManager().getCurrentActivity());
        ListView list = more.findViewById(R.id.more_list);
        System.out.println("children " + list.getChildCount());
        list.getChildAt(0).performClick();
        Activity conf = Host.follow(tabs, 3000);
        System.out.println(Host.describe(conf));
        assertTrue(conf instanceof ConferenceActivity);
    }
}
