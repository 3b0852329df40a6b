package com.bt.voiceapps.ova;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Host;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    static PreferenceActivity openSettings(String user, String password) {
        StartAndSignInTest.signIn(user, password);
        Activity more = Host.start(new Intent("com.bt.voiceapps.core.MORE").setPackage(more().getPackageName()));
        ListView list = more.findViewById(R.id.more_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Settings".equals(list.getChildAt(i).getTag())) list.getChildAt(i).performClick();
        return (PreferenceActivity) Host.follow(more, 2000);
    }
    static android.app.Application more() { return org.robolectric.RuntimeEnvironment.getApplication(); }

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

    /** Taps (or long-presses) the row showing the text. */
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

    @Test
    public void explore() {
        PreferenceActivity prefs = openSettings(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        Activity dm = clickPref(prefs, "pref_device_manager", 2000);
        System.out.println(Host.describe(dm));
        clickRow(((android.app.ListActivity) dm).getListView(), "Add Phone", false);
        Activity add = Host.follow(dm, 2000);
        ((TextView) add.findViewById(R.id.add_phone_label_text_box)).setText("Home");
        ((TextView) add.findViewById(R.id.add_phone_number_text_box)).setText("447700900555");
        add.findViewById(R.id.add_phone_button).performClick();
        Host.follow(add, 3000);
        System.out.println("FINISHING " + add.isFinishing());
        System.out.println(Host.describe(add));
        dm = Host.follow(dm, 2000);
        System.out.println(Host.describe(dm));
        ListView l = ((android.app.ListActivity) dm).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ROW " + i + " " + describeRow(l.getAdapter().getView(i, null, l)));
    }
    static String describeRow(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(describeRow(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
