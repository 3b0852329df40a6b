/*
 * Exercises the contacts, recents and voicemail tabs through their widgets, with contacts written
 * into Robolectric's contacts provider and server data read back from StubServer. Each test starts
 * from a fresh Host process and a reset server, then signs in (usually to Zalbera, some to ARC, a
 * bound account or Calabash) and opens a tab from the intent its TabHost spec holds. Helpers
 * simulate user input: pull drags a finger, longPress opens a row's dialog and picks an item, and
 * rows and screen read the result. Host.next returns the intent an action started, so call, text
 * and contact actions are checked by their data URIs. The shadow MediaPlayer below keeps the
 * voicemail player from failing before a clip loads.
 */
package com.bt.voiceapps.ova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.core.contacts.ContactDetail;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.utils.Calabash;
import com.bt.voiceapps.ova.service.RefreshMessagesService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.server.StubServer;

/** The contacts, call history and voicemail tabs, as their controls run them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListsTest.PhoneMediaPlayer.class)
public class ListsTest {

    /** The phone's media player: its duration is 0 before a clip is loaded, as on a phone, where Robolectric's throws. */
    @Implements(MediaPlayer.class)
    public static class PhoneMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected int getDuration() {
            // With no media info loaded this returns 0 instead of calling Robolectric's
            // getDuration. Once a clip is set, the provider from freshProcess makes it 12000 ms.
            return getMediaInfo() == null ? 0 : super.getDuration();
        }
    }

    /**
     * Created by signIn or directly by a test. sipDown destroys it, then settles the work its
     * shutdown queued.
     */
    private ServiceController<LinphoneService> sip;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /**
     * A new process for each test: the app's singletons that hold the last test's application, database, session, contact
     * lookups, player or unread count start empty. The phone's media player reads every clip as 12 s long.
     */
    @Before
    public void freshProcess() throws Exception {
        // Tests here change server data by marking voicemail read, deleting it and adding vm2, so
        // the server is reset before each one.
        StubServer.reset();
        // Clearing the default handler stops one that an earlier test installed from seeing this
        // test's uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Host.newProcess(ContactManager.class, Class.forName("com.bt.voiceapps.core.view.AudioPlayer"));
        // The static unread count is set back to 0 so the new-voicemail notification counts from
        // nothing, as in a new process.
        Field unread = RefreshMessagesService.class.getDeclaredField("LAST_UNREAD_COUNT");
        unread.setAccessible(true);
        unread.set(null, 0);
        // Every clip reads as 12000 ms, which the ARC test sees as "0:12".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
    }

    /** Adds a contact as the phone's contacts app does: a raw contact, its name row and its phone rows. */
    static long contact(String name, String... numbers) {
        Host.providers();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The raw contact is inserted with no values; its id links the name row and phone rows
        // that follow.
        long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        // One phone row per number, each typed mobile. With no numbers the contact has only a
        // name.
        for (String n : numbers) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, n);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        // The raw contact id is returned. Tests build the contact URI from it with withAppendedId,
        // so they rely on the two ids matching in this provider.
        return id;
    }

    /** The phone's contacts app, which shows a number's contact or creates one. */
    static void contactsApp() {
        ComponentName app = new ComponentName("com.android.contacts", "com.android.contacts.ShowOrCreateActivity");
        IntentFilter filter = new IntentFilter(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        // Registering the activity and its tel filter lets SHOW_OR_CREATE_CONTACT resolve. Until
        // this runs, the actions that use it behave as if no contacts app exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Opens a tab's screen by the intent its tab holds. */
    static Activity tab(Activity tabs, int label) {
        // The tab spec is found by its label string and its content intent is started directly,
        // rather than switching tabs in the TabHost.
        return Host.start(shadowOf(shadowOf(((TabActivity) tabs).getTabHost()).getSpecByTag(tabs.getString(label))).getContentAsIntent());
    }

    /** Signs in to Zalbera with the SIP service up, as the tabs bind it. */
    Activity signIn() {
        Activity tabs = StartAndSignInTest.signIn(StartAndSignInTest.USER, StartAndSignInTest.PASSWORD);
        sip = Robolectric.buildService(LinphoneService.class).create();
        // Settling lets the newly created service finish the work it queued before the test
        // touches a tab.
        Host.settle();
        return tabs;
    }

    @After
    public void sipDown() {
        if (sip != null) {
            sip.destroy();
            Host.settle();
        }
    }

    static String screen(Activity a) {
        // Settles pending work first so the description reflects the last action.
        Host.settle();
        return Host.describe(a);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void contactsListSearchCardAndFavourites() {
        long sam = contact("Sam Jones", "01632 960555");
        contact("Anna Bell", "+441632960777");
        contact("Bob Ames", "07700 900123");
        Activity contacts = tab(signIn(), R.string.tab_contacts);
        String list = screen(contacts);
        // (?s) lets each .* span lines; the pattern asserts alphabetical order under the section
        // headers A, B and S.
        assertTrue(list, list.matches("(?s).*\\] A\n.*Anna Bell\n.*\\] B\n.*Bob Ames\n.*\\] S\n.*Sam Jones\n.*"));

        TextView search = contacts.findViewById(R.id.search_value);
        search.setText("jon");
        // "jon" matches one contact by name, and the count line shows 1.
        assertTrue(screen(contacts).contains(contacts.getString(R.string.search_count_format, 1)));
        ListView lv = contacts.findViewById(R.id.lsComposer);
        assertEquals(1, lv.getAdapter().getCount());
        // A digit search matches stored numbers: "0770" finds the contact whose number starts
        // 07700.
        search.setText("0770");
        assertEquals("Bob Ames", ((ContactDetail) lv.getAdapter().getItem(0)).getFullname());
        search.setText("");
        assertEquals(3, lv.getAdapter().getCount());

        // Position 2 is the third contact in alphabetical order, whose card opens.
        lv.performItemClick(null, 2, 2);
        String card = screen(contacts);
        assertTrue(card, card.contains("Sam Jones") && card.contains("01632 960555") && card.contains("mobile"));
        CheckBox star = contacts.findViewById(R.id.favorites_checkbox);
        star.performClick();
        assertEquals(contacts.getString(R.string.contacts_added_to_favorites_toast), ShadowToast.getTextOfLatestToast());
        // The star reaches the contacts provider: STARRED reads 1 for that contact.
        assertEquals(1, starred(sam));
        contacts.onBackPressed();
        // A number search without the favourites filter still finds the starred contact.
        search.setText("01632");
        assertEquals(1, lv.getAdapter().getCount());
        search.setText("");
        // The starred filter leaves only the one starred contact.
        contacts.findViewById(R.id.filter_starred_btn).performClick();
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        // The card is still the starred contact's, so the same checkbox clears its star.
        star.performClick();
        assertEquals(0, starred(sam));
        contacts.onBackPressed();
        contacts.findViewById(R.id.filter_starred_btn).performClick();
        // With no starred contacts left, the filter shows the no-favourites message.
        assertTrue(screen(contacts).contains(contacts.getString(R.string.no_fav_mess)));
    }

    @Test
    public void aNumbersActionsCallTextAndShowTheContact() {
        long sam = contact("Sam Jones", "01632 960555");
        Activity contacts = tab(signIn(), R.string.tab_contacts);
        ((ListView) contacts.findViewById(R.id.lsComposer)).performItemClick(null, 0, 0);
        Host.settle();
        ListView numbers = contacts.findViewById(R.id.show_contact_list);
        String[] picked = new String[3];
        // Each pass clicks the number again and picks dialog item 0, 1 or 2 (call, text, show
        // contact), keeping the data of the intent each one starts.
        for (int item = 0; item < 3; item++) {
            numbers.performItemClick(numbers.getChildAt(0), 0, 0);
            shadowOf(dialog()).clickOnItem(item);
            picked[item] = Host.next(2000).getDataString();
        }
        // The call uses the +44 form. The text keeps the national digits with the space removed,
        // and the third item opens the contact by id.
        assertEquals("tel:+441632960555", picked[0]);
        assertEquals("smsto:01632960555", picked[1]);
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sam).toString(), picked[2]);
    }

    /** Pulls the list down with a finger, as a person refreshes it. */
    static void pull(View swipe) {
        // All events share downTime t. The finger goes down at y 1 in the middle of the view,
        // moves in 50 px steps to 1000 (20 moves), and lifts at t + 1100 ms.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int y = 50; y <= 1000; y += 50)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
    }

    /** The history's rows as the list shows them: the first line of each. */
    static String rows(Activity history) {
        Host.settle();
        ListView lv = history.findViewById(R.id.lsHistory);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for every adapter item, so rows
            // are read even when not laid out on screen. Each first line ends with ';'.
            out.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.history_cell_first_line)).getText()).append(';');
        }
        return out.toString();
    }

    /** Long-presses row i of a list and picks item n of the dialog it shows. */
    static Intent longPress(ListView lv, int i, int n) {
        View row = lv.getAdapter().getView(i, null, lv);
        // The listener is called directly, with the position also passed as the id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, i, i);
        shadowOf(dialog()).clickOnItem(n);
        // Returns the intent the item started, or null when it started none, as when it opens a
        // further dialog.
        return Host.next(2000);
    }

    @Test
    public void historyRefreshFilterSearchAndActions() {
        contact("Sam Jones", "01632 960555");
        Activity history = tab(signIn(), R.string.tab_recent);
        // The list is empty until the first refresh.
        assertEquals("", rows(history));
        pull(history.findViewById(R.id.swipe_to_refresh_recents_wrapper));
        Host.next(3000);
        // Numbers with no contact show as numbers; the one matching the stored contact shows its
        // name.
        assertEquals("+441632960888;+441632960777;Sam Jones;", rows(history));

        // Only the contact's call is a missed one.
        history.findViewById(R.id.filter_missed_btn).performClick();
        assertEquals("Sam Jones;", rows(history));
        history.findViewById(R.id.filter_all_btn).performClick();
        ((TextView) history.findViewById(R.id.search_value)).setText("Sam");
        assertEquals("Sam Jones;", rows(history));
        ((TextView) history.findViewById(R.id.search_value)).setText("777");
        assertEquals("+441632960777;", rows(history));
        ((TextView) history.findViewById(R.id.search_value)).setText("Web App");
        assertEquals("+441632960888;", rows(history));
        history.findViewById(R.id.search_clear).performClick();

        ListView lv = history.findViewById(R.id.lsHistory);
        // Row 2 is the contact's entry; calling it uses the +44 form.
        assertEquals("tel:+441632960555", longPress(lv, 2, 0).getDataString());
        // The text intent keeps the '+', encoded as %2B.
        assertEquals("smsto:%2B441632960777", longPress(lv, 1, 1).getDataString());
        contactsApp();
        // Item 2 on the row for +441632960777 resolves only after contactsApp has registered the
        // handler.
        Intent add = longPress(lv, 1, 2);
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
        assertEquals("tel:+441632960777", add.getDataString());
    }

    /** Runs the services the app has started, each on its own worker thread as Android does, and waits for their work. */
    static void runServices() {
        // Each loop settles while Host.service still yields a started service; the final 3000 then
        // lets their work finish.
        while (Host.service() != null) {
            Host.settle();
        }
        Host.next(3000);
    }

    static Map vm1() {
        // The first message in the Zalbera user's server data. Tests read its status and clone it.
        return (Map) ((List) StubServer.user("zalbera", StartAndSignInTest.USER).get("messages")).get(0);
    }

    static TextView from(View row) {
        // The sender's TextView is looked up inside the collapsed part of the row.
        return row.findViewById(R.id.unexpanded_layout).findViewById(R.id.from);
    }

    @Test
    public void voicemailPlaysItsMediaIsMarkedReadAndDeletedAfterConfirmation() throws Exception {
        contact("Sam Jones", "01632 960555");
        Activity vm = tab(signIn(), R.string.tab_voicemail);
        ListView lv = vm.findViewById(R.id.lsComposer);
        View row = lv.getChildAt(0);
        assertEquals("Sam Jones", from(row).getText().toString());
        // An unread message's sender is bold.
        assertEquals(Typeface.DEFAULT_BOLD, from(row).getTypeface());

        row.findViewById(R.id.expandButton).performClick();
        Host.next(3000);
        // Expanding marks the message read, and the sender returns to the normal typeface.
        assertEquals(Typeface.DEFAULT, from(lv.getChildAt(0)).getTypeface());
        File media = new File(Environment.getExternalStorageDirectory(), "bt/vm1.mp3");
        // The downloaded file's bytes, as Base64, must equal the expected clip exactly.
        assertEquals("SUQzAwAAAAAAAP/7kAA=", Base64.getEncoder().encodeToString(Files.readAllBytes(media.toPath())));
        assertTrue(screen(vm).contains("Hi Alex, it's Sam. Please call me back."));
        row.findViewById(R.id.play_button).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.stop_button).getVisibility());
        row.findViewById(R.id.contractButton).performClick();
        // After contracting, the server's record reads "read".
        assertEquals("read", vm1().get("status"));

        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        shadowOf(dialog()).clickOnItem(2);
        // Item 2 asks for confirmation before deleting, with the dialog_6_4 message.
        assertTrue(screen(vm).contains(vm.getString(R.string.dialog_6_4_message)));
        // In this dialog neg_button is the one that goes on to delete.
        dialog().findViewById(R.id.neg_button).performClick();
        Host.next(3000);
        assertEquals("deleted", vm1().get("status"));
        // With its only message deleted, the list is empty and no_results is shown.
        assertEquals(View.VISIBLE, vm.findViewById(R.id.no_results).getVisibility());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void voicemailLongPressCallsTextsAddsAndShowsTheContact() {
        Activity vm = tab(signIn(), R.string.tab_voicemail);
        ListView lv = vm.findViewById(R.id.lsComposer);
        assertEquals("tel:+441632960555", longPress(lv, 0, 0).getDataString());
        // Texting from voicemail keeps the '+', encoded as %2B.
        assertEquals("smsto:%2B441632960555", longPress(lv, 0, 1).getDataString());
        contactsApp();
        // With no matching contact, item 3 starts nothing and shows a dialog. Its negative button
        // then leads to a tel intent for the number.
        assertNull(longPress(lv, 0, 3));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("tel:+441632960555", Host.next(2000).getDataString());

        long sam = contact("Sam Jones", "01632 960555");
        Intent card = longPress(lv, 0, 3);
        // Once the contact exists, item 3 opens it for editing by id.
        assertEquals(Intent.ACTION_EDIT, card.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sam).toString(), card.getDataString());
        // Nothing further was started.
        assertNull(Host.next(0));
    }

    @Test
    public void refreshServiceNotifiesOfNewVoicemailAndTheNotificationOpensTheVoicemailTab() throws Exception {
        Activity tabs = signIn();
        // A copy of vm1 under a new id gives the server two messages.
        Map vm2 = new HashMap(vm1());
        vm2.put("id", "vm2");
        ((List) StubServer.user("zalbera", StartAndSignInTest.USER).get("messages")).add(vm2);
        PreferenceManager.getDefaultSharedPreferences(tabs).edit().putBoolean("pref_notifications", true).commit();
        AlarmManager am = (AlarmManager) tabs.getSystemService(Context.ALARM_SERVICE);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms whose AlarmType extra equals 1000 are fired, by broadcasting the intent
            // their PendingIntent holds.
            if (fired.getExtras().getInt("com.bt.zalbera.AlarmType") == 1000) Host.broadcast(fired);
        }
        runServices();
        NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = null;
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (tabs.getString(R.string.notification_ticker).equals(n.extras.getString(Notification.EXTRA_TITLE))) note = n;
        // Both messages are counted, in the text and in the number field.
        assertEquals(String.format(tabs.getString(R.string.notification_details), 2), note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, note.number);
        TabActivity opened = (TabActivity) Host.start(shadowOf(note.contentIntent).getSavedIntent());
        // The notification's content intent opens the tabs on the voicemail tab.
        assertEquals(tabs.getString(R.string.tab_voicemail), opened.getTabHost().getCurrentTabTag());
    }

    @Test
    public void namesInTheHistoryFollowTheContacts() {
        Activity history = tab(signIn(), R.string.tab_recent);
        pull(history.findViewById(R.id.swipe_to_refresh_recents_wrapper));
        Host.next(3000);
        String before = rows(history);
        assertFalse(before, before.contains("Sam Jones"));
        contact("Sam Jones", "01632 960555");
        Host.settle();
        // The contact added after the refresh reaches the history once the services it starts have
        // run.
        runServices();
        assertTrue(rows(history).contains("Sam Jones"));
        ((TextView) history.findViewById(R.id.search_value)).setText("Sam");
        assertEquals("Sam Jones;", rows(history));
    }

    /** Picks a recents period in Settings (its list position) and saves it. */
    static void recentsPeriod(PreferenceActivity settings, int period) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Finds the recents filter preference by key and clicks its row, which opens a choice
            // dialog.
            if (item instanceof Preference && "pref_recents_filter".equals(((Preference) item).getKey()))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        ListView choices = dialog().getListView();
        choices.performItemClick(choices.getChildAt(period), period, period);
        // In this dialog the negative button is the one that saves.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
    }

    @Test
    public void recentsPeriodSettingNarrowsTheHistory() {
        Activity tabs = signIn();
        Activity history = tab(tabs, R.string.tab_recent);
        pull(history.findViewById(R.id.swipe_to_refresh_recents_wrapper));
        Host.next(3000);
        assertEquals(3, ((ListView) history.findViewById(R.id.lsHistory)).getAdapter().getCount());
        PreferenceActivity settings = (PreferenceActivity) Host.start(
                new Intent("com.bt.voiceapps.core.PREFERENCES").setPackage(tabs.getPackageName()));
        // Period 1 leaves none of the three entries, and the empty message shows. Period 2 brings
        // all three back.
        recentsPeriod(settings, 1);
        assertEquals("", rows(history));
        assertTrue(screen(history).contains(history.getString(R.string.no_recent_mess_body)));
        recentsPeriod(settings, 2);
        assertEquals(3, ((ListView) history.findViewById(R.id.lsHistory)).getAdapter().getCount());
    }

    static Map arcUser() {
        // The ARC user's record in the server data, holding the voicemails the test checks.
        return StubServer.user("arc", "441632960200");
    }

    /** ARC: the lists from its server; the names follow the contacts, also with no call history yet; play, read and delete. */
    @Test
    public void arcListsFollowContactsAndVoicemailPlaysReadsAndDeletes() throws Exception {
        Activity tabs = StartAndSignInTest.signIn("441632960200", "arc12345");
        sip = Robolectric.buildService(LinphoneService.class).create();
        Activity vm = tab(tabs, R.string.tab_voicemail);
        Host.next(2000);
        ListView messages = vm.findViewById(R.id.lsComposer);
        assertFalse(screen(vm).contains("Sam Jones"));
        long sam = contact("Sam Jones", "01632 960555");
        Host.settle();
        runServices();
        // The contact added after the tab opened renames the first message's sender.
        assertEquals("Sam Jones", from(messages.getChildAt(0)).getText().toString());

        Activity history = tab(tabs, R.string.tab_recent);
        pull(history.findViewById(R.id.swipe_to_refresh_recents_wrapper));
        Host.next(3000);
        // ARC's history has two entries, one named from the contact.
        assertEquals("+441632960777;Sam Jones;", rows(history));
        history.findViewById(R.id.filter_missed_btn).performClick();
        assertEquals("Sam Jones;", rows(history));
        Thread.sleep(3000); // the observer drops a change within 3 s of the last one it took
        ContentValues name = new ContentValues();
        name.put(StructuredName.DISPLAY_NAME, "Samuel Jones");
        // The name row is updated in place, selected by raw contact id and the StructuredName MIME
        // type.
        RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Data.CONTENT_URI, name,
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] {String.valueOf(sam), StructuredName.CONTENT_ITEM_TYPE});
        Host.settle();
        runServices();
        ((TextView) history.findViewById(R.id.search_value)).setText("Samuel");
        assertEquals("Samuel Jones;", rows(history));

        View row = messages.getChildAt(0);
        row.findViewById(R.id.expandButton).performClick();
        Host.next(3000);
        assertEquals("SUQzAwAAAAAAAP/7kAA=", Base64.getEncoder().encodeToString(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "bt/2001.mp3").toPath())));
        // The 12000 ms duration from the media provider shows as "0:12".
        assertEquals("0:12", ((TextView) row.findViewById(R.id.txtDest)).getText().toString());
        Map voicemail = (Map) ((List) arcUser().get("voicemails")).get(0);
        // Expanding marked the voicemail read on the server.
        assertEquals(Boolean.TRUE, voicemail.get("readStatus"));
        messages.getOnItemLongClickListener().onItemLongClick(messages, row, 0, 0);
        shadowOf(dialog()).clickOnItem(2);
        dialog().findViewById(R.id.neg_button).performClick();
        Host.next(3000);
        // After confirmation the server holds no voicemails for the user.
        assertTrue(((List) arcUser().get("voicemails")).isEmpty());
        assertEquals(View.VISIBLE, vm.findViewById(R.id.no_results).getVisibility());
    }

    @Test
    public void callsMadeInTheAppAreLoggedLocally() {
        contact("Sam Jones", "01632 960555");
        Application app = RuntimeEnvironment.getApplication();
        // The permission, Android id and SIM serial are set before this account signs in.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-bound");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimSerialNumber("8944000000000000130");
        Activity tabs = StartAndSignInTest.signIn("441632960130", "bound1234");
        sip = Robolectric.buildService(LinphoneService.class).create();
        Host.settle();
        assertEquals("", rows(tab(tabs, R.string.tab_recent)));
        // Calls then go through the oma_call option, which starts ACTION_CALL rather than a SIP
        // call.
        PreferenceManager.getDefaultSharedPreferences(tabs).edit().putString("pref_call_using", tabs.getString(R.string.oma_call)).commit();
        Activity contacts = tab(tabs, R.string.tab_contacts);
        ((ListView) contacts.findViewById(R.id.lsComposer)).performItemClick(null, 0, 0);
        Host.settle();
        ListView numbers = contacts.findViewById(R.id.show_contact_list);
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        shadowOf(dialog()).clickOnItem(0);
        Intent call = Host.next(2000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled string is +441632960999 followed by the contact's number in 44 form.
        assertEquals("tel:+441632960999441632960555", call.getDataString());
        Activity history = tab(tabs, R.string.tab_recent);
        // The call is logged locally and shows in the history under the contact's name, dated
        // today.
        assertEquals("Sam Jones;", rows(history));
        assertTrue(screen(history).contains(history.getString(R.string.today)));
    }

    /** Calabash keeps its lists in the app's own database, which its platform never fills: the tabs show their empty states. */
    @Test
    public void calabashShowsContactsAndItsEmptyHistoryAndVoicemail() {
        contact("Sam Jones", "01632 960555");
        RuntimeEnvironment.getApplication().getSharedPreferences(Calabash.CALABASH_PREFS, 0).edit()
                .putBoolean(Calabash.SETUP_IS_COMPLETE, true).commit();
        Activity tabs = StartAndSignInTest.signIn("ova_calabash", "pass1234");
        assertTrue(screen(tab(tabs, R.string.tab_contacts)).contains("Sam Jones"));
        Activity history = tab(tabs, R.string.tab_recent);
        pull(history.findViewById(R.id.swipe_to_refresh_recents_wrapper));
        Host.next(2000);
        // A pull finds nothing to show, so the empty history message appears.
        assertTrue(screen(history).contains(history.getString(R.string.no_recent_mess_body)));
        Activity vm = tab(tabs, R.string.tab_voicemail);
        Host.next(2000);
        // The empty voicemail greeting names the signed-in user.
        assertTrue(screen(vm).contains(String.format(vm.getString(R.string.no_messages_greeting_format), "ova_calabash")));
    }

    static int starred(long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), new String[] {ContactsContract.Contacts.STARRED}, null, null, null)) {
            // Reads STARRED from the contact's row: 1 when starred, 0 when not. The cursor is
            // closed by try-with-resources.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
