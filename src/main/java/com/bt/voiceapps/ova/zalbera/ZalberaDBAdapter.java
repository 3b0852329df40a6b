/*
 * Keeps one SQLite database, opened writable in the constructor, holding voicemail messages, call
 * logs, conference participants and control sets, conference bridges, notification and phone
 * devices, favourites and a single user row. Every public method reads or writes through the
 * shared mDb handle, and static or private cursor helpers turn rows into model objects such as
 * Message, CallLog, Device, Alert and Bridge. Methods that return a Cursor leave closing it to the
 * caller, while methods that return models close their own cursor. The inner DatabaseHelper builds
 * the schema from the DATABASE_CREATE_* strings and, when the version changes, drops chosen
 * tables, recreates them and may schedule a refresh alarm. close() releases the handle that all
 * other methods depend on, so it must come last.
 */
package com.bt.voiceapps.ova.zalbera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.DBAdapter;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.service.AlarmScheduler;
import com.bt.voiceapps.core.utils.DateUtil;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.zalbera.model.BridgeDevice;
import com.bt.voiceapps.ova.zalbera.model.CallLog;
import com.bt.voiceapps.ova.zalbera.model.Participant;
import com.bt.voiceapps.ova.zalbera.model.ZalberaDevice;
import com.bt.voiceapps.ova.zalbera.model.ZalberaUser;
import com.bt.voiceapps.ova.view.OVAPreferences;
import com.zalbera.calls.CallHandler;
import com.zalbera.schema.Call;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database adapter to the sqlite database
 */
public class ZalberaDBAdapter
{
	/**
	 * Used for string resources, preference lookups and DateUtil's searchable date text, and
	 * handed to DatabaseHelper.
	 */
	private final Context context;
	private DatabaseHelper dbHelper;
	/**
	 * Application object cast from the context; its platform is asked to remove stored media when
	 * message rows are deleted.
	 */
	private VoiceApplication mApp;

	/**
	 * Autoincrement primary key in every table created here; call logs are updated and mapped by
	 * it.
	 */
	public static final String KEY_ROWID = "_id";
	/**
	 * Holds the platform-side identifier; it is unique in messages and call_log, so inserting the
	 * same value twice makes insert return -1 instead of a row id.
	 */
	public static final String KEY_ID = "ribbitid";
	public static final String KEY_FULL_TEXT = "fulltext";
	public static final String KEY_MESSAGE_DURATION = "duration";
	public static final String KEY_PHONE_RAW = "phone";
	public static final String KEY_PHONE_FORMATTED = "phone_formatted";
	/**
	 * Stores 1 for unread; newMessageFromMessageCursor maps 1 to NEW and any other value to READ,
	 * and getUnreadMessageCursor selects the 1 rows.
	 */
	public static final String KEY_NEW = "new";
	public static final String KEY_LOCAL_ID = "local_contact_id";
	public static final String KEY_LOCAL_NAME = "local_contact_name";
	public static final String KEY_LOCAL_PHOTO = "local_contact_photo";
	public static final String KEY_TARGET_DEVICE = "device";
	public static final String KEY_URGENT = "urgent";
	public static final String KEY_DATE = "date";
	/**
	 * Holds DateUtil.buildSearchableFormat text for the numeric date, so the LIKE search in
	 * getMessageCursor can match dates typed as text.
	 */
	public static final String KEY_DATE_SEARCH = "date_search";
	public static final String KEY_AUDIO_RETRIEVED_FLAG = "retrieved";
	/**
	 * File name of the stored audio; deleteAudioFiles reads it to tell the platform which media to
	 * remove before a row goes.
	 */
	public static final String KEY_MEDIA_FILENAME = "file";
	public static final String KEY_FOLDER = "folder";
	
	/**
	 * call_log columns; start and end hold epoch milliseconds taken from Date.getTime().
	 */
	public static String CALL_SRC_URI = "sourceuri";
	public static String CALL_TARGET_URI = "targeturi";
	public static String CALL_START ="starttime";
	public static String CALL_END = "endtime";
	/**
	 * Call log rows are only returned by getCallLogs and getAllCallLogs while this column is null
	 * or 0.
	 */
	public static String CALL_DELETED = "deleted";
	/**
	 * Direction and outcome are stored as enum text and read back with valueOf, so the stored text
	 * must equal a constant name.
	 */
	public static String CALL_DIRECTION ="direction";
	public static String CALL_OUTCOME = "outcome";

	/**
	 * One row per conference participant; targetUri is unique, so it acts as the key for updates
	 * and lookups.
	 */
	public static String DATABASE_TABLE_CONFERENCE = "conference";
	public static String CONF_PHOTOID = "photoid";
	public static String CONF_NAME = "name";
	public static String CONF_TARGET_URI = "targetUri";
	/**
	 * Leg id, status and muted describe the live call state; resetAllParticipants blanks them
	 * while keeping the participant rows.
	 */
	public static String CONF_LEG_ID = "lid";
	public static String CONF_STATUS = "status";
	public static String CONF_MUTED = "muted";
	public static String CONF_ACTIVE ="active";
	public static String CONF_HOST = "host";

	/**
	 * Columns of the bridge control table, created in onCreate and emptied by
	 * minimalDatabaseReset.
	 */
	public static String DATABASE_TABLE_CONFERENCE_BRIDGE_CONTROLS = "conference_bridge_controls";
	public static String BRIDGE_CONTROL_NAME = "bridge_control_name";
	public static String BRIDGE_CONTROL_LOCKED = "bridge_control_locked";
	public static String BRIDGE_CONTROL_VALUE = "bridge_control_value";
	public static String BRIDGE_CONTROL_ACTIVE ="bridge_control_active";

	/**
	 * Bridge name is the key that name lookups, updates and deletes use, but the schema does not
	 * make it unique, so updates and deletes act on every row with that name.
	 */
	public static String DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE = "conference_bridge_device";
	public static String BRIDGE_DEVICE_NAME = "bridgeName";
	public static String BRIDGE_DEVICE_CHAIR_CODE = "chaircode";
	public static String BRIDGE_DEVICE_NUMBER = "bridgeNumber";
	public static String BRIDGE_DEVICE_EDITABLE = "editable";
	public static String BRIDGE_DEVICE_ALLOW_CHAIR_CODE = "allowChairCode";

	/**
	 * Columns of the controls table: each setting pairs a text value with an integer _locked flag
	 * that defaults to 0.
	 */
	private static final String CONFERENCE_CONTROL_SET_NAME = "control_set_name";
	private static final String CONFERENCE_AUTOMATIC_VOLUME = "automatic_volume";
	private static final String CONFERENCE_AUTOMATIC_VOLUME_LOCKED = "automatic_volume_locked";
	private static final String CONFERENCE_MUTE_ME = "mute_me";
	private static final String CONFERENCE_MUTE_ME_LOCKED = "mute_me_locked";
	private static final String CONFERENCE_ROLL_CALL = "roll_call";
	private static final String CONFERENCE_ROLL_CALL_LOCKED = "roll_call_locked";
	private static final String CONFERENCE_PARTICIPANT_COUNT = "participant_count";
	private static final String CONFERENCE_PARTICIPANT_COUNT_LOCKED = "participant_count_locked";
	private static final String CONFERENCE_MUTE_PARTICIPANT = "mute_participant";
	private static final String CONFERENCE_MUTE_PARTICIPANT_LOCKED = "mute_participant_locked";
	private static final String CONFERENCE_RECORD_CONFERENCE = "record_conference";
	private static final String CONFERENCE_RECORD_CONFERENCE_LOCKED = "record_conference_locked";
	private static final String CONFERENCE_LOCK_CONFERENCE = "lock_conference";
	private static final String CONFERENCE_LOCK_CONFERENCE_LOCKED = "lock_conference_locked";
	private static final String CONFERENCE_STOP_ANNOUNCEMENTS = "stop_announcements";
	private static final String CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED = "stop_announcements_locked";
	private static final String CONFERENCE_END_CONFERENCE = "end_conference";
	private static final String CONFERENCE_END_CONFERENCE_LOCKED = "end_conference_locked";

	/**
	 * SQLite file name passed to SQLiteOpenHelper; all tables below live in this one file.
	 */
	private static final String DATABASE_NAME = "bt.db";
	private static final String DATABASE_TABLE_MESSAGES = "messages";
	private static final String DATABASE_TABLE_CALL_LOGS = "call_log";
	private static final String DATABASE_TABLE_DEVICE = "device";
	private static final String DATABASE_TABLE_USER = "user";
	private static final String DATABASE_TABLE_FAVOURITES = "favourites";
	private static final String DATABASE_TABLE_CONFERENCE_CONTROLS = "controls";
	/**
	 * When the stored version differs, SQLiteOpenHelper calls onUpgrade with the old and new
	 * numbers, and its branches test these numbers.
	 */
	private static final int DATABASE_VERSION = 38;

	/**
	 * The composite primary key allows at most one row per contact and number pair, which
	 * isContactNumberAFavourite relies on.
	 */
	private static final String DATABASE_CREATE_FAVOURITES = "create table if not exists favourites (contact_id long not null, " +
			"contact_number long not null, PRIMARY KEY(contact_id,contact_number));";

	private static final String FAV_CONTACT_ID = "contact_id";
	private static final String FAV_CONTACT_TELEPHONE_NUMBER_ID = "contact_number";

	/**
	 * modify_time defaults to the insert time, and the update trigger sets it again after any
	 * update of a message row; SQLite leaves recursive triggers off by default, so the trigger's
	 * own update does not fire it again.
	 */
	private static final String DATABASE_CREATE_MESSAGES =
			"create table if not exists messages (_id integer primary key autoincrement, "
					+ "ribbitid text unique not null, "
					+ "fulltext text not null,"
					+ "file text, "
					+ "duration numeric not null, "
					+ "phone text not null, "
					+ "phone_formatted text not null, "
					+ "new numeric not null, "
					+ "urgent numeric not null, "
					+ "device text not null,"
					+ "folder text not null, "
					+ "date numeric not null, "
					+ "retrieved numeric not null,"
					+ "local_contact_id numeric, "
					+ "local_contact_name text, "
					+ "local_contact_photo blob, "
					+ "date_search text, "
					+ "modify_time not null default CURRENT_TIMESTAMP);";

	/**
	 * endtime, deleted and outcome may be null; startime, direction and both URIs are required.
	 */
	private static final String DATABASE_CREATE_CALL_LOG =
			"create table if not exists call_log (_id integer primary key autoincrement, "
					+ "ribbitid text unique not null, "
					+ CALL_SRC_URI + " text not null, "
					+ CALL_TARGET_URI + " text not null, "
					+ CALL_START + " numeric not null, "
					+ CALL_END + " numeric, "
					+ CALL_DELETED + " numeric, "
					+ CALL_DIRECTION + " text not null, "
					+ CALL_OUTCOME + " text, "
					+ "local_contact_name text, "
					+ "date_search text );";

	/**
	 * ribbitid is not unique here; the unique, non-null targetUri is what identifies a
	 * participant.
	 */
	private static final String DATABASE_CREATE_CONFERENCE =
			"create table if not exists " + DATABASE_TABLE_CONFERENCE + " (_id integer primary key autoincrement, "
					+ "ribbitid text, "
					+ CONF_HOST + " integer, "
					+ CONF_LEG_ID + " text, "
					+ CONF_NAME + " text not null, "
					+ CONF_TARGET_URI + " text unique not null, "
					+ CONF_STATUS + " text, "
					+ CONF_MUTED + " integer, "
					+ CONF_ACTIVE + " integer, "
					+ CONF_PHOTOID	+ " integer );";

	/**
	 * Each control row stores a name, a text value and integer locked and active flags, all
	 * required.
	 */
	private static final String DATABASE_CREATE_CONFERENCE_BRIDGE_CONTROLS =
			"create table if not exists " + DATABASE_TABLE_CONFERENCE_BRIDGE_CONTROLS + " (_id integer primary key autoincrement, "
					+ "ribbitid text, "
					+ BRIDGE_CONTROL_NAME + " text not null, "
					+ BRIDGE_CONTROL_VALUE + " text not null, "
					+ BRIDGE_CONTROL_LOCKED + " integer not null, "
					+ BRIDGE_CONTROL_ACTIVE	+ " integer not null );";

	/**
	 * No column here is unique or required, so duplicate bridge names or numbers can be stored.
	 */
	private static final String DATABASE_CREATE_CONFERENCE_BRIDGE_DEVICE =
			"create table if not exists " + DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE + " (_id integer primary key autoincrement, "
					+ BRIDGE_DEVICE_NAME + " text, "
					+ BRIDGE_DEVICE_CHAIR_CODE + " text, "
					+ BRIDGE_DEVICE_NUMBER + " text, "
					+ BRIDGE_DEVICE_EDITABLE + " integer, "
					+ BRIDGE_DEVICE_ALLOW_CHAIR_CODE + " integer );";

	/**
	 * control_set_name is unique, so insertConferenceControls fails for an existing name and
	 * update or remove address a single set by it.
	 */
	private static final String DATABASE_CREATE_CONFERENCE_CONTROLS = "create table if not exists "
			+ "controls (_id integer primary key autoincrement, "
			+ CONFERENCE_CONTROL_SET_NAME + " text unique not null, "
			+ CONFERENCE_AUTOMATIC_VOLUME + " text not null, "
			+ CONFERENCE_AUTOMATIC_VOLUME_LOCKED + " integer default 0, "
			+ CONFERENCE_ROLL_CALL + " text not null, "
			+ CONFERENCE_ROLL_CALL_LOCKED + " integer default 0, "
			+ CONFERENCE_PARTICIPANT_COUNT + " text not null, "
			+ CONFERENCE_PARTICIPANT_COUNT_LOCKED	+ " integer default 0, "
			+ CONFERENCE_MUTE_PARTICIPANT + " text not null, "
			+ CONFERENCE_MUTE_PARTICIPANT_LOCKED + " integer default 0, "
			+ CONFERENCE_RECORD_CONFERENCE + " text not null, "
			+ CONFERENCE_RECORD_CONFERENCE_LOCKED + " integer default 0, "
			+ CONFERENCE_LOCK_CONFERENCE + " text not null, "
			+ CONFERENCE_LOCK_CONFERENCE_LOCKED	+ " integer default 0, "
			+ CONFERENCE_STOP_ANNOUNCEMENTS + " text not null, "
			+ CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED + " integer default 0, "
			+ CONFERENCE_END_CONFERENCE + " text not null, "
			+ CONFERENCE_END_CONFERENCE_LOCKED + " integer default 0, "
			+ CONFERENCE_MUTE_ME + " text not null, "
			+ CONFERENCE_MUTE_ME_LOCKED	+ " integer default 0 );";

	// Triggers
	private static final String DATABASE_UPDATE_MESSAGE_TRIGGER =
			"create trigger if not exists update_modify_time_messages after update on messages "
					+ "begin update messages set modify_time = CURRENT_TIMESTAMP where new._id = _id; "
					+ "end;";

	// Indexes
	private static final String FAVOURITES_IX_CREATE = "create index idx_favourites on favourites (contact_id, contact_number);";
	/**
	 * Speeds lookups by formatted phone such as getRelatedMessagesCursor and
	 * updateMessagesWithContactInfo. Neither index statement says "if not exists", so running them
	 * against a database that already has the index throws, which is why onCreate wraps each one
	 * in try/catch.
	 */
	private static final String PHONE_FORMATTED_IX_CREATE = "create index idx_phone_formatted on messages(phone_formatted);";

	/**
	 * Device columns; raw_address is unique, booleans are stored as 0 or 1 integers, and priority
	 * orders devices.
	 */
	private static final String DEVICE_RAW_ADDRESS = "raw_address";
	private static final String DEVICE_ADDRESS = "address";
	private static final String DEVICE_DESCRIPTION = "description";
	private static final String DEVICE_VERIFIED = "verified";
	private static final String DEVICE_ID = "did";
	private static final String DEVICE_PURPOSE_NUMBER = "purposeNumber";
	private static final String DEVICE_IS_EDITABLE = "is_editable";
	private static final String DEVICE_IS_RINGABLE = "is_ringable";
	private static final String DEVICE_NOTIFY = "notify";
	private static final String DEVICE_NOTIFY_TYPE = "notify_type";
	private static final String DEVICE_ALERT_ATTACH_VOICEMAIL = "alert_attach_voicemail";
	private static final String DEVICE_ALERT_MISSED_CALL = "alert_missed_call";
	private static final String DEVICE_ALERT_TRANSCRIPTIONS = "alert_transcriptions";
	private static final String DEVICE_ALERT_VOICEMAIL = "alert_voicemail";
	private static final String DEVICE_ANSWER_TYPE = "answer_type";
	private static final String PRIORITY = "priority";
	/**
	 * priority defaults to 5 only for inserts that leave it out; insertDevice always supplies it.
	 */
	private static final String DATABASE_CREATE_DEVICE =
			"create table if not exists device (_id integer primary key autoincrement, "
					+ "raw_address text unique not null, "
					+ "address text, "
					+ DEVICE_DESCRIPTION + " text, "
					+ DEVICE_VERIFIED + " integer not null, "
					+ DEVICE_ID + " text, "
					+ DEVICE_PURPOSE_NUMBER + " integer not null, "
					+ DEVICE_IS_EDITABLE + " integer not null, "
					+ DEVICE_IS_RINGABLE + " integer not null, "
					+ DEVICE_NOTIFY + " integer not null, "
					+ DEVICE_NOTIFY_TYPE + " text, "
					+ DEVICE_ALERT_ATTACH_VOICEMAIL + " integer, "
					+ DEVICE_ALERT_MISSED_CALL + " integer, "
					+ DEVICE_ALERT_TRANSCRIPTIONS + " integer, "
					+ DEVICE_ALERT_VOICEMAIL + " integer, "
					+ DEVICE_ANSWER_TYPE + " integer, "
					+ PRIORITY + " integer default 5" + ");";

	/**
	 * User table columns; raw_json keeps the metadata JSON that createZalberaUserFromCursor
	 * parses.
	 */
	private static final String USER_LOGIN = "login";
	private static final String USER_FIRST_NAME = "forename";
	private static final String USER_LAST_NAME = "surname";
	private static final String USER_TRANSCRIPTION_MODE = "transcription_mode";
	private static final String USER_EMAIL_ADDRESS = "email_address";
	private static final String USER_VM_PIN = "vm_pin";
	private static final String USER_LOCALE = "locale";
	private static final String USER_PRODUCT = "product";
	private static final String USER_RAW_JSON = "raw_json";
	private static final String MODIFY_TIME = "modify_time";

	/**
	 * insertMessage checks phone numbers with endsWith against these two values to spot a withheld
	 * caller id.
	 */
	private static final String CALLERID_SKYPE_ANONYMOUS = "Anonymous";
	private static final String CALLERID_RESTRICTED = "Restricted";
	/**
	 * login is unique, and updateUser deletes every row before inserting, so the table holds at
	 * most one user.
	 */
	private static final String DATABASE_CREATE_USER = "create table if not exists user (_id integer primary key autoincrement, "
			+ USER_LOGIN + " text unique not null, "
			+ USER_FIRST_NAME + " text, "
			+ USER_LAST_NAME + " text, "
			+ USER_TRANSCRIPTION_MODE + " text, "
			+ USER_EMAIL_ADDRESS + " text, "
			+ USER_VM_PIN + " text," 
			+ USER_LOCALE + " text, "
			+ USER_PRODUCT + " text,"
			+ USER_RAW_JSON + " text" + ");";

	/**
	 * getWritableDatabase opens the file on the spot, running DatabaseHelper.onCreate on a new
	 * database or onUpgrade after a version change, so construction does disk work. The
	 * application context must be a VoiceApplication, or the cast throws ClassCastException.
	 */
	public ZalberaDBAdapter(Context ctx)
	{
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
		mDb = dbHelper.getWritableDatabase();
		mApp = (VoiceApplication) ctx.getApplicationContext();
	}
	/**
	 * Closing the helper closes the database that mDb points at, so no other method of this
	 * adapter should be called afterwards.
	 */
	public void close()
	{
		Log.d("BTVoiceApps", "closing database");
		dbHelper.close();
	}
	
	/**
	 * Writes one full control set; returns the new row id, or -1 when a set with the same name
	 * already exists.
	 */
	public long insertConferenceControls(ConferenceControls cc)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONFERENCE_CONTROL_SET_NAME, cc.controlSetName);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME, cc.automaticVolume);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME_LOCKED, cc.automaticVolumeLocked);
		initialValues.put(CONFERENCE_ROLL_CALL, cc.rollCall);
		initialValues.put(CONFERENCE_ROLL_CALL_LOCKED, cc.rollCallLocked);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT, cc.participantCount);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT_LOCKED, cc.participantCountLocked);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT, cc.muteParticipants);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT_LOCKED, cc.muteParticipantsLocked);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE, cc.recordConference);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE_LOCKED, cc.recordConferenceLocked);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE, cc.lockConference);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE_LOCKED, cc.lockConferenceLocked);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS, cc.stopAnnouncement);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED, cc.stopAnnouncementLocked);
		initialValues.put(CONFERENCE_END_CONFERENCE, cc.endConference);
		initialValues.put(CONFERENCE_END_CONFERENCE_LOCKED, cc.endConferenceLocked);
		initialValues.put(CONFERENCE_MUTE_ME, cc.muteMe);
		initialValues.put(CONFERENCE_MUTE_ME_LOCKED, cc.muteMeLocked);
		long rowId = mDb.insert(DATABASE_TABLE_CONFERENCE_CONTROLS, null, initialValues);
		return rowId;
	}

	/**
	 * The row is found by the controlSetName argument, while the new values include
	 * cc.controlSetName, so a set can be renamed by passing a different name in cc. Returns the
	 * number of rows changed, 0 when the name is not found.
	 */
	public int updateConferenceControls(ConferenceControls cc, String controlSetName)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONFERENCE_CONTROL_SET_NAME, cc.controlSetName);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME, cc.automaticVolume);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME_LOCKED, cc.automaticVolumeLocked);
		initialValues.put(CONFERENCE_ROLL_CALL, cc.rollCall);
		initialValues.put(CONFERENCE_ROLL_CALL_LOCKED, cc.rollCallLocked);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT, cc.participantCount);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT_LOCKED, cc.participantCountLocked);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT,cc.muteParticipants);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT_LOCKED,cc.muteParticipantsLocked);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE,cc.recordConference);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE_LOCKED, cc.recordConferenceLocked);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE, cc.lockConference);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE_LOCKED, cc.lockConferenceLocked);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS,cc.stopAnnouncement);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED, cc.stopAnnouncementLocked);
		initialValues.put(CONFERENCE_END_CONFERENCE,cc.endConference);
		initialValues.put(CONFERENCE_END_CONFERENCE_LOCKED,cc.endConferenceLocked);
		initialValues.put(CONFERENCE_MUTE_ME,cc.muteMe);
		initialValues.put(CONFERENCE_MUTE_ME_LOCKED, cc.muteMeLocked);

		int updatedrow = mDb.update(DATABASE_TABLE_CONFERENCE_CONTROLS, initialValues, CONFERENCE_CONTROL_SET_NAME + "= ?", new String[] { controlSetName });
		return updatedrow;
	}

	/**
	 * Deletes by the name argument alone and returns how many rows went, 0 when none matched.
	 */
	public int removeConferenceControls(ConferenceControls cc, String controlSetName)
	{
		int deleterow = mDb.delete(DATABASE_TABLE_CONFERENCE_CONTROLS, CONFERENCE_CONTROL_SET_NAME + "= ?", new String[] { controlSetName });
		return deleterow;
	}

	/**
	 * Returns null when no row has this control set name.
	 */
	public ConferenceControls getConferenceControls(String controlSetName)
	{
		Cursor c = null;
		ConferenceControls cc = null;
		try {

			// A null column list selects every column, so all value and _locked columns are
			// present for the reads below.
			c = mDb.query(true, DATABASE_TABLE_CONFERENCE_CONTROLS, null, CONFERENCE_CONTROL_SET_NAME + "= ?", new String[] { controlSetName }, null, null, null, null);
			// Only the values and locks are copied from the row; controlSetName is not read back
			// and keeps its default in the returned object.
			cc = new ConferenceControls();

			if(c.moveToFirst())
			{
				cc.automaticVolume = c.getString(c.getColumnIndex(CONFERENCE_AUTOMATIC_VOLUME));
				cc.muteMe = c.getString(c.getColumnIndex(CONFERENCE_MUTE_ME));
				cc.rollCall = c.getString(c.getColumnIndex(CONFERENCE_ROLL_CALL));
				cc.participantCount = c.getString(c.getColumnIndex(CONFERENCE_PARTICIPANT_COUNT));
				cc.muteParticipants =c.getString(c.getColumnIndex(CONFERENCE_MUTE_PARTICIPANT));
				cc.recordConference = c.getString(c.getColumnIndex(CONFERENCE_RECORD_CONFERENCE));
				cc.lockConference =  c.getString(c.getColumnIndex(CONFERENCE_LOCK_CONFERENCE));
				cc.stopAnnouncement = c.getString(c.getColumnIndex(CONFERENCE_STOP_ANNOUNCEMENTS));
				cc.endConference = c.getString(c.getColumnIndex(CONFERENCE_END_CONFERENCE));
				cc.automaticVolumeLocked = c.getInt(c.getColumnIndex(CONFERENCE_AUTOMATIC_VOLUME_LOCKED));
				cc.muteMeLocked = c.getInt(c.getColumnIndex(CONFERENCE_MUTE_ME_LOCKED));
				cc.rollCallLocked = c.getInt(c.getColumnIndex(CONFERENCE_ROLL_CALL_LOCKED));
				cc.participantCountLocked = c.getInt(c.getColumnIndex(CONFERENCE_PARTICIPANT_COUNT_LOCKED));
				cc.muteParticipantsLocked = c.getInt(c.getColumnIndex(CONFERENCE_MUTE_PARTICIPANT_LOCKED));
				cc.recordConferenceLocked = c.getInt(c.getColumnIndex(CONFERENCE_RECORD_CONFERENCE_LOCKED));
				cc.lockConferenceLocked =  c.getInt(c.getColumnIndex(CONFERENCE_LOCK_CONFERENCE_LOCKED));
				cc.stopAnnouncementLocked = c.getInt(c.getColumnIndex(CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED));
				cc.endConferenceLocked = c.getInt(c.getColumnIndex(CONFERENCE_END_CONFERENCE_LOCKED));
			} else {
				// Returning from inside try still runs the finally block, so the cursor is closed
				// on the miss path too.
				return null;
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return cc;

	}

	/**
	 * lac must not be null because its id, name and photo are read unconditionally. Returns the
	 * new row id, or -1 when zalberaId already exists.
	 */
	public long insertMessage(String zalberaId, String text, String mediaFilename, String phoneRaw, int newIndicator, int urgentIndicator, String targetDevice, int duration, String folder, long date, int audioRetrieved, LocalAndroidContact lac)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, zalberaId);
		initialValues.put(KEY_FULL_TEXT, text);
		initialValues.put(KEY_MEDIA_FILENAME, mediaFilename);
		initialValues.put(KEY_MESSAGE_DURATION, duration);
		initialValues.put(KEY_PHONE_RAW, phoneRaw);
		initialValues.put(KEY_LOCAL_ID, lac.id);
		initialValues.put(KEY_LOCAL_NAME, lac.getName());
		initialValues.put(KEY_LOCAL_PHOTO, lac.photo);
		// Example: "sip:Anonymous" ends with "Anonymous", so the contact name is replaced by the
		// callerid_blocked string and the formatted phone is stored as an empty string rather than
		// formatted.
		if (phoneRaw.endsWith(CALLERID_SKYPE_ANONYMOUS) || phoneRaw.endsWith(CALLERID_RESTRICTED))
		{
			initialValues.put(KEY_LOCAL_NAME, context.getApplicationContext().getString(R.string.callerid_blocked));
			initialValues.put(KEY_PHONE_FORMATTED, "");
		} else {
			initialValues.put(KEY_PHONE_FORMATTED, PhoneFormatterUtil.getFormatedPhone(phoneRaw));
		}
		initialValues.put(KEY_NEW, newIndicator);
		initialValues.put(KEY_URGENT, urgentIndicator);
		initialValues.put(KEY_TARGET_DEVICE, targetDevice);
		initialValues.put(KEY_FOLDER, folder);
		initialValues.put(KEY_DATE, date);
		// The searchable date text is stored next to the numeric date so text search can match it.
		String searchableDateValue = DateUtil.buildSearchableFormat(context, date);
		initialValues.put(KEY_DATE_SEARCH, searchableDateValue);
		initialValues.put(KEY_AUDIO_RETRIEVED_FLAG, audioRetrieved);

		long rowId = mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
		return rowId;
	}

	/**
	 * Queries just the id column; any matching row makes the result true.
	 */
	public boolean messageExists(String zalberaId)
	{
		Cursor c = null;
		try {
			c = mDb.query(true, DATABASE_TABLE_MESSAGES, new String[] { KEY_ID }, KEY_ID + " = ?", new String[] { zalberaId }, null, null, null, null);
			if(c == null)
			{
				return false;
			} 

			return c.getCount() > 0;

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Audio files are removed first because their names are read from the message rows that the
	 * delete below removes.
	 */
	public int deleteMessage(String zalberaId)
	{
		String[] id = { zalberaId };
		deleteAudioFiles(id, false);
		int deletedRows = mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ID + " = ?", id);
		return deletedRows;
	}

	/**
	 * Removes every message whose id is not in the given array, keeping the listed ones; returns
	 * how many rows went.
	 */
	public int removeNonExistentMessages(String[] array)
	{
		int deletedRows = 0;

		// A null or empty array means nothing is kept, so every message row is deleted and the
		// platform removes all media; with a null where clause the arguments are not used.
		if (array == null || array.length == 0) {
			deletedRows = mDb.delete(DATABASE_TABLE_MESSAGES, null, array);
			mApp.getPlatform().removeAllMedia();
		} else {
			// keepTheseIds is true here, so the audio of every row outside the array is removed
			// while those rows still exist.
			deleteAudioFiles(array, true);
			// Builds one placeholder per id: for {"a","b","c"} the clause becomes "ribbitid not in
			// (?,?,?)".
			StringBuffer sb = new StringBuffer("?");
			for(int i=1;i<array.length;i++)
			{
				sb.append(",?");
			}
			deletedRows = mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ID + " not in " + "(" + sb.toString() + ")",
					array);
		}
		return deletedRows;
	}

	/**
	 * Removes the media file of each message selected by the ids, or of each message not among
	 * them when keepTheseIds is true; a null or empty array does nothing.
	 */
	private void deleteAudioFiles(String[] msgIds, boolean keepTheseIds)
	{
		Cursor c = null;
		if (msgIds != null && msgIds.length >= 1)
		{
			StringBuffer sb = new StringBuffer("?");
			for(int i=1;i<msgIds.length;i++)
			{
				sb.append(",?");
			}
			try
			{
				// Example: two ids with keepTheseIds false give "ribbitid in (?,?)", with true
				// "ribbitid not in (?,?)".
				c = mDb.query(true, DATABASE_TABLE_MESSAGES, null, KEY_ID + (keepTheseIds?" not":"") + " in " + "(" + sb.toString() + ")",
						msgIds, null, null, null, null);
				while (c.moveToNext()) {
					mApp.getPlatform().removeMedia(c.getString(c.getColumnIndex(KEY_MEDIA_FILENAME)));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Sets only the new flag; the trigger then refreshes modify_time. Returns rows changed, 0 for
	 * an unknown id.
	 */
	public int updateMessage(String zalberaId, int newIndicator)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_NEW, newIndicator);
		return mDb.update(DATABASE_TABLE_MESSAGES, args, KEY_ID + "= ?", new String[] { zalberaId });
	}

	/**
	 * Matches rows whose new column equals 1; the column's numeric affinity makes the text
	 * argument "1" compare as a number. The caller must close the cursor.
	 */
	public Cursor getUnreadMessageCursor() {
		return mDb.query(DATABASE_TABLE_MESSAGES, null, KEY_NEW + "= ?", new String[] { "1" }, null, null, null);
	}

	/**
	 * Updates by primary key rather than by platform id, returning the count of changed rows.
	 */
	public int updateCallLogLocalName(long rowId, String name)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_LOCAL_NAME, name);

		return mDb.update(DATABASE_TABLE_CALL_LOGS, args, KEY_ROWID + "= ?", new String[] { String.valueOf(rowId) });
	}
	
	/**
	 * Changes only the urgent flag of the matching message.
	 */
	public int updateMessageUrgency(String zalberaId, int urgentIndicator)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_URGENT, urgentIndicator);
		return mDb.update(DATABASE_TABLE_MESSAGES, args, KEY_ID + "= ?", new String[] { zalberaId });
	}
	
	/**
	 * Replaces the stored transcript; newMessageFromMessageCursor decides the transcription state
	 * from this text on the next read.
	 */
	public int updateMessage(String zalberaId, String body)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_FULL_TEXT, body);
		return mDb.update(DATABASE_TABLE_MESSAGES, args, KEY_ID + "= ?", new String[] { zalberaId });
	}

	/**
	 * Updates every message whose formatted phone equals the argument, setting the same contact
	 * id, name and photo on all of them.
	 */
	public void updateMessagesWithContactInfo(String phoneFormatted, LocalAndroidContact lac) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_LOCAL_ID, lac.id);
		args.put(KEY_LOCAL_NAME, lac.getName());
		args.put(KEY_LOCAL_PHOTO, lac.photo);
		mDb.update(DATABASE_TABLE_MESSAGES, args, KEY_PHONE_FORMATTED+ "= ?", new String[] { phoneFormatted });
	}

	/**
	 * Returns null when the id is not stored; otherwise maps the first row and closes the cursor
	 * in finally.
	 */
	public Message getMessage(String zalberaId) 
	{
		Cursor c = null;
		try {
			c = mDb.query(true, DATABASE_TABLE_MESSAGES, null, KEY_ID + "= ?", new String[] { zalberaId }, null, null, null, null);
			if(!c.moveToFirst())
			{
				return null;
			}

			return newMessageFromMessageCursor(c);

		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * The cursor must carry the id, date, file, phone, duration, fulltext, new and modify_time
	 * columns, as a select of all message columns does.
	 */
	public static Message newMessageFromMessageCursor(Cursor c)
	{
		Message m = new Message();
		m.setPlatformId(c.getString(c.getColumnIndex(KEY_ID)));
		m.setTimestamp(c.getLong(c.getColumnIndex(KEY_DATE)));
		m.setMediaId(c.getString(c.getColumnIndex(KEY_MEDIA_FILENAME)));
		m.setSourceURI(c.getString(c.getColumnIndex(KEY_PHONE_RAW)));
		m.setDuration(c.getInt(c.getColumnIndex(KEY_MESSAGE_DURATION)));

		String storedTranscript = c.getString(c.getColumnIndex(KEY_FULL_TEXT));
		// A null or blank transcript, for example "  ", marks the message PENDING; text containing
		// "ERROR:" marks it INAUDIBLE with no body; anything else is TRANSCRIBED and becomes the
		// body.
		if (storedTranscript == null || storedTranscript.trim().length() == 0)
		{
			m.setTranscriptionState(Message.TranscriptionState.PENDING);
		} else if (storedTranscript.contains("ERROR:") || storedTranscript.equals(R.string.transcription_error_alternative_message))
		{
			m.setTranscriptionState(Message.TranscriptionState.INAUDIBLE);
		} else {
			m.setTranscriptionState(Message.TranscriptionState.TRANSCRIBED);
			m.setBody(storedTranscript);
		}

		if (c.getInt(c.getColumnIndex(KEY_NEW)) == 1)
		{
			m.setStatus(Message.Status.NEW);
		} else {
			m.setStatus(Message.Status.READ);
		}
		
		// modify_time is stored by SQLite as CURRENT_TIMESTAMP text and converted by
		// DBAdapter.parseModifyTime.
		m.setModifiedTimestamp(DBAdapter.parseModifyTime(c.getString(c.getColumnIndex(MODIFY_TIME))));
		return m;
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSqlLiteral(String value)
	{
		// Example: O'Neil becomes O''Neil; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds an OR of LIKE matches over contact name, transcript, formatted phone, target device
	 * and searchable date; a null or empty constraint leaves the where clause empty so every
	 * message is returned. Results are distinct and newest first, and the caller closes the
	 * cursor.
	 */
	public Cursor getMessageCursor(String optionalConstraint)
	{
		StringBuffer whereClause = new StringBuffer();
		if(optionalConstraint == null || "".equals(optionalConstraint))
		{
			// Don't add a where clause at all.
		} else {
			String escapedConstraint = escapeSqlLiteral(optionalConstraint);
			String[] fields = {KEY_LOCAL_NAME, KEY_FULL_TEXT, KEY_PHONE_FORMATTED, KEY_TARGET_DEVICE, KEY_DATE_SEARCH};
			for(int i=0;i<fields.length;i++)
			{
				if(whereClause.length() != 0)
				{
					whereClause.append(" or ");
				}
				// Example: "ann" yields "local_contact_name like '%ann%' or fulltext like '%ann%'
				// or ..." across all five fields. A % or _ inside the constraint still acts as a
				// LIKE wildcard.
				whereClause.append(fields[i]).append(" like '%"+escapedConstraint+"%'");
			}
		}

		Log.d("BTVoiceApps","*** Messages Constraint: "+whereClause);
		return mDb.query(true, DATABASE_TABLE_MESSAGES, null, whereClause.toString(), null, null, null, KEY_DATE + " desc", null);
	}
	
	/**
	 * Combines an optional text match on source, target and contact name with a time window;
	 * deleted rows are excluded later by getCallLogs.
	 */
	public Cursor getCallLogCursor(long startTime, long endTime, String optionalConstraint)
	{
		StringBuffer whereClause = new StringBuffer();
	
		if(optionalConstraint == null || "".equals(optionalConstraint))
		{
			// No text filter.
		} else {
			String escapedConstraint = escapeSqlLiteral(optionalConstraint);
			String[] fields = {CALL_SRC_URI, CALL_TARGET_URI, KEY_LOCAL_NAME};
			for(int i=0;i<fields.length;i++)
			{
				if(whereClause.length() != 0)
				{
					whereClause.append(" or ");
				}
				else
				{
					// The first field opens a parenthesis so the ORed matches group together
					// before the date condition is ANDed on.
					whereClause.append("(");
				}
				// Example: "bob" gives "(sourceuri like '%bob%' or targeturi like '%bob%' or
				// local_contact_name like '%bob%'" at this point.
				whereClause.append(fields[i]).append(" like '%"+escapedConstraint+"%'");
			}
			
		}
		if(whereClause.length() != 0)
		{
			// Closes the group and adds the AND that joins the date condition, e.g. "(... like
			// '%bob%') and starttime BETWEEN ...".
			whereClause.append(") and ");
		}
		// When the recents filter preference is set at all, its date range is used and the
		// startTime and endTime arguments are ignored.
		String recentsFilterPreference = Preferences.getStringPreference(this.context, "pref_recents_filter", null);
		if(recentsFilterPreference != null)
		{
			whereClause.append(getCallLogsBetweenPreferenceDatesClause());
		}
		else
		{
			// Both bounds are exclusive here, so a call starting exactly at startTime or endTime
			// is left out.
			whereClause.append(CALL_START + " > " + startTime + " and " + CALL_START + " < " + endTime);
		}
		
		Log.d("BTVoiceApps","*** Call Log Constraint: "+whereClause);
		return getCallLogs(whereClause.toString());
	}

	/**
	 * Returns every message from one formatted number, oldest first; the caller closes the cursor.
	 */
	public Cursor getRelatedMessagesCursor(String phone)
	{
		return mDb.query(true, DATABASE_TABLE_MESSAGES, null, KEY_PHONE_FORMATTED + " = ?", new String[] { phone }, null, null, KEY_DATE + " asc", null);
	}

	/**
	 * Returns the module's own CallLog model built from the first matching row, or null; the
	 * cursor is closed in finally either way.
	 */
	public CallLog getCallLog(String zalberaId) 
	{
		Cursor c = null;
		try
		{
			c = mDb.query(true, DATABASE_TABLE_CALL_LOGS, null, KEY_ID + "= ?", new String[] { zalberaId }, null, null, null, null);
			if(c.moveToFirst())
			{
				return new CallLog(c);
			} 
			return null;

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Same lookup as getCallLog but maps the row into the core CallLog model via
	 * newCallFromCallLogsCursor.
	 */
	public com.bt.voiceapps.core.common.model.CallLog getStandardisedCallLog(String zalberaId)
	{
		Cursor c = null;
		try
		{
			c = mDb.query(true, DATABASE_TABLE_CALL_LOGS, null, KEY_ID + "= ?", new String[] { zalberaId }, null, null, null, null);
			if(c.moveToFirst())
			{
				return newCallFromCallLogsCursor(c);
			}
			return null;

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * getColumnIndexOrThrow makes a missing column fail with IllegalArgumentException instead of
	 * reading index -1.
	 */
	private com.bt.voiceapps.core.common.model.CallLog newCallFromCallLogsCursor(Cursor c)
	{
		com.bt.voiceapps.core.common.model.CallLog callLog = new com.bt.voiceapps.core.common.model.CallLog();
		callLog.setId(c.getLong(c.getColumnIndexOrThrow(KEY_ROWID)));
		callLog.setPlatformId(c.getString(c.getColumnIndexOrThrow(KEY_ID)));
		callLog.setSourceURI(c.getString(c.getColumnIndexOrThrow(CALL_SRC_URI)));
		callLog.setTargetURI(c.getString(c.getColumnIndexOrThrow(CALL_TARGET_URI)));
		callLog.setStartTime(new Date(c.getLong(c.getColumnIndexOrThrow(CALL_START))));
		// A null endtime stays null instead of becoming the epoch.
		callLog.setEndTime(c.isNull(c.getColumnIndexOrThrow(CALL_END)) ? null : new Date(c.getLong(c.getColumnIndexOrThrow(CALL_END))));
		callLog.setStartOfDay(callLog.getStartTime().getTime());

		// valueOf needs the stored text to equal a constant name; otherwise it throws
		// IllegalArgumentException, and a null outcome throws NullPointerException.
		Call.Direction direction = Call.Direction.valueOf(c.getString(c.getColumnIndexOrThrow(CALL_DIRECTION)));
		CallLog.CallOutcome outcome = CallLog.CallOutcome.valueOf(c.getString(c.getColumnIndexOrThrow(CALL_OUTCOME)));

		// OUTBOUND maps to OUTGOING; any other direction is INCOMING, changed to MISSED with a
		// MISSED outcome when the stored outcome is MISSED.
		if (direction == Call.Direction.OUTBOUND)
		{
			callLog.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.OUTGOING);
		} 
		else
		{
			callLog.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.INCOMING);
			if (outcome == CallLog.CallOutcome.MISSED)
			{
				callLog.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.MISSED);
				callLog.setOutcome(com.bt.voiceapps.core.common.model.CallLog.Outcome.MISSED);
			}
		}

		return callLog;
	}

	/**
	 * Start time, direction and outcome must be non-null since each is dereferenced; lac may be
	 * null, leaving the contact name empty. Returns the row id, or -1 when the platform id already
	 * exists.
	 */
	public long insertCallLog(CallLog callLog, LocalAndroidContact lac) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, callLog.getZalberaId());
		initialValues.put(CALL_SRC_URI, callLog.getSourceURI());
		initialValues.put(CALL_TARGET_URI, callLog.getTargetURI());
		initialValues.put(CALL_START, callLog.getStartTime().getTime());
		if (lac!=null)
		{
			initialValues.put(KEY_LOCAL_NAME, lac.getName());
		}
		Date endTime = callLog.getEndTime();
		if (endTime != null)
		{
			initialValues.put(CALL_END, endTime.getTime());
		}
		initialValues.put(CALL_DIRECTION, callLog.getDirection().toString());
		initialValues.put(CALL_OUTCOME, callLog.getOutcome().toString());
		String searchableDateValue = DateUtil.buildSearchableFormat(context, callLog.getStartTime().getTime());
		initialValues.put(KEY_DATE_SEARCH, searchableDateValue);
		long rowId = mDb.insert(DATABASE_TABLE_CALL_LOGS, null, initialValues);
		return rowId;
	}
	
	/**
	 * Stores the same columns as insertCallLog but takes the contact name as a plain string; a
	 * null name leaves the column empty.
	 */
	public long modifiedInsertCallLog(CallLog callLog, String lac)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, callLog.getZalberaId());
		initialValues.put(CALL_SRC_URI, callLog.getSourceURI());
		initialValues.put(CALL_TARGET_URI, callLog.getTargetURI());
		initialValues.put(CALL_START, callLog.getStartTime().getTime());
		if (lac!=null) {
			initialValues.put(KEY_LOCAL_NAME, lac);
		}
		Date endTime = callLog.getEndTime();
		if (endTime != null)
		{
			initialValues.put(CALL_END, endTime.getTime());
		}
		initialValues.put(CALL_DIRECTION, callLog.getDirection().toString());
		initialValues.put(CALL_OUTCOME, callLog.getOutcome().toString());
		String searchableDateValue = DateUtil.buildSearchableFormat(context, callLog.getStartTime().getTime());
		initialValues.put(KEY_DATE_SEARCH, searchableDateValue);
		long rowId = mDb.insert(DATABASE_TABLE_CALL_LOGS, null, initialValues);
		return rowId;
		
		
	}
	
	/**
	 * An empty constraint makes getCallLogs apply only the not-deleted filter, so every live call
	 * log is returned newest first.
	 */
	public Cursor getCallLogs()
	{
		return getCallLogs("");
	}



	public Cursor getMissedCallLogs(CharSequence constraint)
	{
		// Example: this starts as "direction = 'INBOUND' AND outcome = 'MISSED'", using the enum
		// constants' string forms.
		String clause = CALL_DIRECTION + " = '" + Call.Direction.INBOUND + "' AND " + CALL_OUTCOME + " = '" + CallLog.CallOutcome.MISSED + "'";
		
		// When the recents filter preference exists, the preference date window is ANDed on.
		String recentsFilterPreference = OVAPreferences.getStringPreference(this.context, "pref_recents_filter", null);
		if (recentsFilterPreference != null)
		{
			clause += " AND " + getCallLogsBetweenPreferenceDatesClause();
		}

		if (constraint != null && constraint.length() > 0)
		{
			// Prefix match on the contact name: "jo" matches "John" and "Joan" but not "Ajo".
			clause += " AND " + KEY_LOCAL_NAME + " like '" + escapeSqlLiteral(constraint.toString()) + "%'";
		}

		return getCallLogs(clause);
	}
	

	/**
	 * The constraint is raw SQL ANDed in front of the not-deleted test, so callers must pass a
	 * complete, valid condition.
	 */
	public Cursor getAllCallLogs(String constraint)
	{
		String whereClause = "";
		if(constraint != null && constraint.length() > 0)
		{
			whereClause = constraint + " AND ";
		}
		return mDb.query(false, DATABASE_TABLE_CALL_LOGS, null, 
				whereClause + "(" + CALL_DELETED + " is null OR " + CALL_DELETED + " = 0)"
				,null, null, null, CALL_START 

				+ " desc",null);
	}

    /**
     * Turns the recents filter preference into a start-time window ending now; "0" means the last
     * 7 days, "1" the last 28 days, any other number 9000 days.
     */
    public String getCallLogsBetweenPreferenceDatesClause()
    {
    	String filterPreference = Preferences.getStringPreference(this.context, "pref_recents_filter", "2");
        long today = Calendar.getInstance().getTimeInMillis();
    	// Integer.parseInt throws NumberFormatException if the stored preference is not a whole
    	// number.
    	int dateFilter = Integer.parseInt(filterPreference);        
    	int filterBetween;
    	
    	switch (dateFilter)
        {
            case 0: 
            	filterBetween = -7;
                break;
            case 1: 
            	filterBetween = -28;
            	break;
            default:
            	filterBetween = -9000;
                break;
        }
        
        // Adding a negative day count moves the calendar back, e.g. -7 gives the same time of day
        // one week ago.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, filterBetween);
        long filterDate = cal.getTimeInMillis();
        
        // Example: preference "1" gives "starttime BETWEEN <now minus 28 days in ms> AND <now in
        // ms>"; BETWEEN includes both ends, and later start times are excluded.
        String clause = (CALL_START + " BETWEEN " + filterDate + " AND " + today).toString();
        
        return clause;
    }

	/**
	 * Every call-log query ends up here: a non-empty constraint is ANDed before the not-deleted
	 * test, and rows come back newest start time first.
	 */
	private Cursor getCallLogs(String constraint) {
		String whereClause = "";
		if(constraint != null && constraint.length() > 0)
		{
			whereClause = constraint + " AND ";
		}
		return mDb.query(false, DATABASE_TABLE_CALL_LOGS, null, whereClause + "(" + CALL_DELETED + " is null OR " + CALL_DELETED + " = 0)", null, null, null, CALL_START + " desc",null);
	}


	/**
	 * Empties the whole participant table.
	 */
	public void removeAllConfParticipants()
	{ 
		mDb.delete(DATABASE_TABLE_CONFERENCE, null, null);
	}

	
	/**
	 * Stores a participant with muted and host turned into 1 or 0.
	 */
	public long insertConfParticipant(Participant p)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, p.getId());
		initialValues.put(CONF_NAME, p.getContactName());
		initialValues.put(CONF_TARGET_URI, p.getContactNumber());

		initialValues.put(CONF_LEG_ID, p.getLegId());
		initialValues.put(CONF_STATUS, p.getStatus());
		initialValues.put(CONF_MUTED, p.isMuted() ? 1: 0);
		initialValues.put(CONF_PHOTOID, p.getPhotoId());
		initialValues.put(CONF_HOST, p.isHost()? 1:0);
 		Log.d("BTVoiceApps", "*** INSERTING participant into conf table: " + p);
 		// The lookup only feeds the log line below; the insert runs whether or not a row with this
 		// number already exists.
 		Participant pnew = getConfParticipant(p.getContactNumber());
 		Log.d ("BTVoiceApps", "***           from db: " + pnew);
		// Because targetUri is unique, inserting an existing number makes insert return -1 and
		// leaves the old row in place.
		return mDb.insert(DATABASE_TABLE_CONFERENCE, null, initialValues);
		
	}

	/**
	 * Changes only leg id, status and muted for the row with the participant's number, returning
	 * the count of changed rows.
	 */
	public long updateConfParticipant(Participant p)
	{
		ContentValues changeValues = new ContentValues();
		changeValues.put(CONF_LEG_ID, p.getLegId());
		changeValues.put(CONF_STATUS, p.getStatus());
		changeValues.put(CONF_MUTED, p.isMuted() ? 1: 0);
		
		return mDb.update(DATABASE_TABLE_CONFERENCE, changeValues, CONF_TARGET_URI+"=?", new String[]{p.getContactNumber()});
	}



	/**
	 * Builds a core CallLog from a live call handler with id 0; the target URI holds the other
	 * party, the handler's target for outbound calls and its source for inbound ones.
	 */
	public static com.bt.voiceapps.core.common.model.CallLog makeCallLogFromCallHandler(CallHandler zalberaCallLog, com.bt.voiceapps.core.common.model.CallLog.Outcome outcome)
	{
		com.bt.voiceapps.core.common.model.CallLog call = new com.bt.voiceapps.core.common.model.CallLog();
		call.setId(0L);
		call.setPlatformId(zalberaCallLog.getBridgeId());
		if (zalberaCallLog.getDirection() == Call.Direction.OUTBOUND)
		{
			call.setTargetURI(zalberaCallLog.getTargetURI());
		} else {
			call.setTargetURI(zalberaCallLog.getSourceURI());
		}
		call.setTime(zalberaCallLog.getStartTime());
		// A MISSED outcome wins over direction; otherwise OUTBOUND gives OUTGOING and anything
		// else INCOMING.
		if (outcome == com.bt.voiceapps.core.common.model.CallLog.Outcome.MISSED)
		{
			call.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.MISSED);
		}
		else if (zalberaCallLog.getDirection() == Call.Direction.OUTBOUND)
		{
			call.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.OUTGOING);
		} 
		else
		{
			call.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.INCOMING);
		}

		return call;
	}

	/**
	 * Deletes by primary key; the long index is joined straight into the clause.
	 */
	public int removeConfParticipant(long index) 
	{
		return mDb.delete(DATABASE_TABLE_CONFERENCE, "_id=" + index, null);
	}


	/**
	 * Returns every participant row in no set order; the caller closes the cursor.
	 */
	public Cursor getConfParticipants()
	{
		return mDb.query(false, DATABASE_TABLE_CONFERENCE, null, null,null, null, null, null, null);
	}

	/**
	 * Returns null when no participant has this number; at most one row can match because
	 * targetUri is unique.
	 */
	public Participant getConfParticipant(String uri)
	{
		Participant participant = null;
		Cursor c = mDb.query(false, DATABASE_TABLE_CONFERENCE, null, CONF_TARGET_URI +"=?",new String[]{uri} , null, null, null, null);
		try
		{
			if(c.moveToFirst())
			{
				participant = new Participant(c);	
			
			}
		} finally {
			if (c != null) {
				c.close();
			}	
		}

		return participant;
	}

	/**
	 * Blanks leg id and status and clears muted on every participant, keeping names, numbers,
	 * photos and host flags.
	 */
	public int  resetAllParticipants()
	{
		ContentValues changeValues = new ContentValues();
		changeValues.put(CONF_LEG_ID, "");
		changeValues.put(CONF_STATUS, "");
		changeValues.put(CONF_MUTED, 0);
		return mDb.update(DATABASE_TABLE_CONFERENCE, changeValues, null, null);
		
	}
	
	/**
	 * Replaces the device list; the delete and each insert run as separate statements, and a
	 * device whose raw address repeats fails its insert with -1.
	 */
	public void deleteAllDevicesAndInsertUpdatedList(List<ZalberaDevice> deviceList) 
	{
		mDb.delete(DATABASE_TABLE_DEVICE, null, null);
		for (ZalberaDevice device : deviceList)
		{
			Log.d ("BTVoiceApps", "Inserting this device: " + device);
			insertDevice(device);
		}

	}
	
	public void deleteAllDevices()
	{
		mDb.delete(DATABASE_TABLE_DEVICE, null, null);
	}

	/**
	 * Logs and inserts a single device, discarding the returned row id.
	 */
	public void insertDeviceIntoDB(ZalberaDevice device)
	{
		Log.d ("BTVoiceApps", "Inserting this device: " + device);
		insertDevice(device);
	}
	/**
	 * Booleans are stored as 1 or 0; returns the row id, or -1 when the raw address already
	 * exists.
	 */
	public long insertDevice(ZalberaDevice device)
	{
		long rowId= 0;
	
		ContentValues contentValues = new ContentValues();
		contentValues.put(DEVICE_RAW_ADDRESS, device.rawAddress);
		contentValues.put(DEVICE_ADDRESS, device.address);
		// A raw description equal to "NULL" is stored as "Unknown"; any other value is stored as
		// given.
		contentValues.put(DEVICE_DESCRIPTION, 
				device.getRawDescription().equals("NULL") ? "Unknown" : device.getRawDescription());
		contentValues.put(DEVICE_VERIFIED, device.verified? 1:0);
		contentValues.put(DEVICE_ID, device.id);
		contentValues.put(DEVICE_PURPOSE_NUMBER, device.purposeNumber? 1:0); 
		contentValues.put(DEVICE_IS_EDITABLE, device.isEditable? 1:0);
		contentValues.put(DEVICE_IS_RINGABLE, device.isRingable? 1:0);
		
		contentValues.put(DEVICE_ALERT_MISSED_CALL, device.alertMissedCall? 1:0);
		contentValues.put(DEVICE_ALERT_VOICEMAIL, device.alertVoicemail? 1:0);
        contentValues.put(DEVICE_ALERT_TRANSCRIPTIONS, device.alertTranscriptions ? 1:0);
        contentValues.put(DEVICE_ALERT_ATTACH_VOICEMAIL, device.alertAttachVoiceMail ? 1:0);
		contentValues.put(DEVICE_NOTIFY, device.deviceNotify? 1:0);
		contentValues.put(DEVICE_NOTIFY_TYPE, device.deviceNotifyType);
		
		contentValues.put(DEVICE_ANSWER_TYPE, device.answerType? 1:0);
		contentValues.put(PRIORITY, device.priority);
		rowId = mDb.insert(DATABASE_TABLE_DEVICE, null, contentValues);
		return rowId;
	}
	
	/**
	 * Devices whose notify type is SMS, lowest priority value first.
	 */
	public Cursor getRegularDeviceCursor()
	{
		String selection = DEVICE_NOTIFY_TYPE + " = ?";
		String[] selectionArgs = new String[] { "SMS"};
		return mDb.query(DATABASE_TABLE_DEVICE, null, selection, selectionArgs, null, null, PRIORITY + " ASC");

	}
	
	/**
	 * Devices with priority above 0, lowest first; rows with priority 0 or less are left out.
	 */
	public Cursor getAllDevicesCursor()
	{
		String SQL_STATEMENT = "";
		Cursor cursor =  null;
		SQL_STATEMENT = "SELECT * FROM device WHERE priority > 0 ORDER BY priority ASC";
		cursor = mDb.rawQuery(SQL_STATEMENT, null);
		return cursor;
	}
	public Cursor getDeviceCursor(String deviceAddress)
	{
		String SQL_STATEMENT = "";
		Cursor cursor =  null;
		
		// A null address returns every device, but only the listed columns (no notify
		// columns). A non-null address matches either the raw or the formatted address and returns
		// all columns.
		if(deviceAddress == null)
		{
			cursor = mDb.query(DATABASE_TABLE_DEVICE, new String[] { DEVICE_RAW_ADDRESS, DEVICE_ADDRESS, DEVICE_DESCRIPTION, DEVICE_VERIFIED, DEVICE_ID, DEVICE_PURPOSE_NUMBER, DEVICE_IS_EDITABLE, DEVICE_IS_RINGABLE, DEVICE_ANSWER_TYPE, PRIORITY }, null, null, null, null, null);
		} else {
			SQL_STATEMENT = "SELECT * FROM device WHERE " + DEVICE_RAW_ADDRESS + " = ? OR " + DEVICE_ADDRESS + " = ?";
			cursor = mDb.rawQuery(SQL_STATEMENT, new String[] { deviceAddress, deviceAddress });
		}
		return cursor;
	}

	/**
	 * Returns the first device that is marked as a purpose number or carries the description "OVA3
	 * REGISTERED CLI", or null when none does.
	 */
	public Device getPurposeNumberDevice() 
	{
		Device d = null;
		// The projection holds exactly the columns createZalberaDeviceFromCursor reads, so
		// createDeviceFromCursor can map this cursor.
		Cursor c = mDb.query(DATABASE_TABLE_DEVICE, new String[] { DEVICE_RAW_ADDRESS, DEVICE_ADDRESS, DEVICE_DESCRIPTION, DEVICE_VERIFIED, DEVICE_ID, DEVICE_PURPOSE_NUMBER, DEVICE_IS_EDITABLE, DEVICE_IS_RINGABLE, DEVICE_ANSWER_TYPE, PRIORITY }, DEVICE_PURPOSE_NUMBER + "= ?" + " OR " + DEVICE_DESCRIPTION + " = ?", new String[] { "1", "OVA3 REGISTERED CLI" }, null, null, null);
		if (c.moveToFirst()) 
		{
			d = createDeviceFromCursor(c);
		}
		c.close();
		return d;
	}
	
	/**
	 * Returns the raw address of the first device described as "OVA MOBILE APP", or null.
	 */
	public String getSipCredentialsUsername()
	{
		// The format repeats the column name, producing "UPPER(description) AS description", so
		// the result keeps the original column name.
		String upperDeviceDescription = String.format("UPPER(%1$s) AS %1$s", DEVICE_DESCRIPTION);
	    // The where test compares the stored description as is; = on text is case sensitive in
	    // SQLite, so only the projection is upper-cased.
	    Cursor c = mDb.query(DATABASE_TABLE_DEVICE, new String[] { DEVICE_RAW_ADDRESS, upperDeviceDescription }, DEVICE_DESCRIPTION + "= ?", new String[] { "OVA MOBILE APP" }, null, null, null);
	    try {
	    	if (c.moveToFirst()) {
	    		return c.getString(c.getColumnIndex(DEVICE_RAW_ADDRESS));
	    	}
	    	return null;
	    } finally {
	    	c.close();
	    }
	}

	public Cursor getNotificationDeviceCursor()
	{																				  																	    
	    String orderBy = DEVICE_RAW_ADDRESS + " asc";
		// Selects devices that are not purpose numbers, are editable, have notify on and a notify
		// type other than NONE; a null notify type fails the != test too, since comparing with
		// NULL is not true. Ordered by raw address.
		Cursor c = mDb.query(	
				DATABASE_TABLE_DEVICE,
						new String[] {
									  DEVICE_RAW_ADDRESS,
									  DEVICE_ADDRESS,
									  DEVICE_DESCRIPTION,
									  DEVICE_VERIFIED,
									  DEVICE_ID,
									  DEVICE_NOTIFY,
									  DEVICE_NOTIFY_TYPE,
									  DEVICE_ALERT_ATTACH_VOICEMAIL,
									  DEVICE_ALERT_MISSED_CALL,
									  DEVICE_ALERT_TRANSCRIPTIONS,
									  DEVICE_ALERT_VOICEMAIL,
									  DEVICE_ANSWER_TYPE,
	                                  PRIORITY},
									  DEVICE_PURPOSE_NUMBER + "=? and " +
									  DEVICE_IS_EDITABLE + "= ? and " +
									  DEVICE_NOTIFY + "= ? and " +
									  DEVICE_NOTIFY_TYPE + "!=?",
									  new String[] { "0", "1", "1", "NONE"}
								,null, null, orderBy);
		return c;
		 
	}
	
	/**
	 * Devices whose notify type is EMAIL, descriptions in descending order, with all columns; the
	 * caller closes the cursor.
	 */
	public Cursor getGenericNotificationDeviceCursor()
	{
		Cursor c = mDb.query(DATABASE_TABLE_DEVICE, 
				null, 
				
				DEVICE_NOTIFY_TYPE + "= ?",  new String[] { "EMAIL" },null, null, DEVICE_DESCRIPTION+" DESC");
		return c;
	}

	/**
	 * Maps a device row to an Alert with voicemail, transcription and attach-audio features set
	 * from their flags; the cursor must include the alert columns.
	 */
	public static Alert createAlertFromCursor(Cursor c)
	{
		ZalberaDevice zalberaDevice =  createZalberaDeviceFromNotificationDeviceCursor(c);
		Alert alertDevice = new Alert();

		alertDevice.setId(zalberaDevice.id);
		alertDevice.setAddress(zalberaDevice.address);

		if (zalberaDevice.alertVoicemail)
		{
			alertDevice.addFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
		}
		if (zalberaDevice.alertTranscriptions)
		{
			alertDevice.addFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
		}
		if (zalberaDevice.alertAttachVoiceMail)
		{
			alertDevice.addFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
		}
		
		return alertDevice;
	}

	/**
	 * Matches the formatted address column only, not the raw one; returns null when absent.
	 */
	public ZalberaDevice getDeviceByAddress(String address)
	{
		ZalberaDevice d = null;
		Cursor c = mDb.query(DATABASE_TABLE_DEVICE, null, DEVICE_ADDRESS + "= ?", new String[] { address }, null, null, null);
		if (c.moveToFirst())
		{
			d = createZalberaDeviceFromNotificationDeviceCursor(c);
		}

		c.close();
		return d;
	}

	/**
	 * Walks every device and keeps phone devices: for OVA3 the id must start with "tel:",
	 * otherwise "tel:" or "sip:" also counts. Outside OVA3 the device must also be verified.
	 */
	public List<ZalberaDevice> getPhoneDevices(boolean isOVA3)
	{
		Cursor c = null;
		List<ZalberaDevice> deviceList = new ArrayList<ZalberaDevice>();
		
		try 
		{
			c = getDeviceCursor(null);
			while (c.moveToNext()) 
			{
				Log.d ("BTVoiceApps", "Phone ID: " + c.getString(c.getColumnIndex(DEVICE_ID)));

				boolean isPhoneDevice;
				if(isOVA3)
				{
					isPhoneDevice = c.getString(c.getColumnIndex(DEVICE_ID)).startsWith("tel:");
				} else {
					isPhoneDevice = c.getString(c.getColumnIndex(DEVICE_ID)).startsWith("tel:") ||
							c.getString(c.getColumnIndex(DEVICE_ID)).startsWith("sip:");
				}
				int verifiedValue = c.getInt(c.getColumnIndex(DEVICE_VERIFIED)) > 0 ? 1:0 ;
				// Example: isOVA3 false, did "sip:100", verified 0, so it is skipped; the same
				// device with verified 1 passes on to the next check.
				if(isPhoneDevice && (verifiedValue != 0   || isOVA3))
				{				
					ZalberaDevice device =  createZalberaDeviceFromCursor(c);
					// Devices that pass are added when they are the OVA CLI device or are not
					// purpose numbers.
					if (device.isOVACliDevice() || !device.purposeNumber)
					{
						deviceList.add(device);
					}
				}
			}
		} 
		finally 
		{
			if (c != null) 
			{
				c.close();
			}
		}
		return deviceList;
	}
	
	/**
	 * Builds full notification models from getNotificationDeviceCursor rows, in raw-address order.
	 */
	public List<ZalberaDevice> getNotificationDevices()
	{
		Cursor c = null;
		List<ZalberaDevice> deviceList = new ArrayList<ZalberaDevice>();
		try {
			c =  getNotificationDeviceCursor();

			while (c.moveToNext()) {
				ZalberaDevice device =  createZalberaDeviceFromNotificationDeviceCursor(c);
				deviceList.add(device);
			}
		} 
		finally {
			if (c != null) {
				c.close();
			}
		}
		return deviceList;
	}
	
	/**
	 * Maps every bridge row in getBridgeDeviceCursor's order, non-editable bridges first.
	 */
	public List<BridgeDevice> getBridgeDevices()
	{
		Cursor c = null;
		List<BridgeDevice> deviceList = new ArrayList<BridgeDevice>();
		try {
			c = getBridgeDeviceCursor();

			while (c.moveToNext()) {
				BridgeDevice device = createBridgeDeviceFromCursor(c);
				deviceList.add(device);
			}
		} 
		finally {
			if (c != null) {
				c.close();
			}
		}
		return deviceList;
	}
	
	/**
	 * The number is quoted into the SQL after escaping single quotes; COUNT(*) always returns one
	 * row, so a missing number gives 0.
	 */
	public int getCountOfBridgeDevicesWithSpecificNumber(String phoneNumber)
	{
		String SQL_STATEMENT = "SELECT COUNT(*) FROM " + DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE + " WHERE " + BRIDGE_DEVICE_NUMBER + "= '" + escapeSqlLiteral(phoneNumber) + "'";
		Cursor c = null;
		int result = 0;
		try {
			c = mDb.rawQuery(SQL_STATEMENT, null);
			if (c.moveToFirst()) 
			{
				result = c.getInt(0);
				Log.d("BTVoiceApps", "COUNT OF Bridges with this number: " + phoneNumber + " =" + result);
			}
		}
		finally 
		{
			if (c != null) {
				c.close();
			}
		}
		return result;

	}
	
	public void deleteBridgeDevices() 
	{
		mDb.delete(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, null, null);
	}
	
	/**
	 * Returns the first bridge with this name, or null when none; the cursor is closed in finally.
	 */
	public BridgeDevice getSingleBridgeDeviceBasedOnName(String bridgeName)
	{
		Cursor c = mDb.query(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, null, BRIDGE_DEVICE_NAME + "= ?", new String[] { bridgeName }, null, null, null);
		try {
			c.moveToFirst();
			if (c.getCount() != 0)
			{
				return createBridgeDeviceFromCursor(c);
			}
			return null;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Prefers a bridge with this number and a non-empty chair code, and falls back to any bridge
	 * with the number; each query is limited to one row.
	 */
	public BridgeDevice getSingleBridgeDeviceBasedOnNumber(String bridgeNumber)
	{
		// A null chair code also fails the != test, so such bridges are found only by the fallback
		// query.
		Cursor c = mDb.query(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, null, BRIDGE_DEVICE_NUMBER + "= ? and "+BRIDGE_DEVICE_CHAIR_CODE+"!= ?",  new String[] { bridgeNumber, "" }, null, null, null, "1");
		if (c.getCount() == 0)
		{
			 c.close();
			 c = mDb.query(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, null, BRIDGE_DEVICE_NUMBER + "= ?",  new String[] { bridgeNumber }, null, null, null, "1");	
		}
		try {
			c.moveToFirst();
			return createBridgeDeviceFromCursor(c);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Deletes every bridge with this name and returns how many rows went.
	 */
	public int deleteSingleBridgeDevice(String bridgeName)
	{
		int deletedRows = mDb.delete(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, BRIDGE_DEVICE_NAME + " =?", new String[] { bridgeName });
		return deletedRows;
	}
	/**
	 * Returns the new row id; since nothing here is unique, duplicates are stored as new rows.
	 */
	public long insertBridgeDevice(BridgeDevice device)
	{
		long rowId = 0;
		ContentValues contentValues = new ContentValues();
		contentValues.put(BRIDGE_DEVICE_NAME, device.getBridgeName());
		contentValues.put(BRIDGE_DEVICE_NUMBER, device.getBridgeNumber());
		contentValues.put(BRIDGE_DEVICE_CHAIR_CODE, device.getChairCode());
		contentValues.put(BRIDGE_DEVICE_EDITABLE, device.isEditable()?1:0);
		contentValues.put(BRIDGE_DEVICE_ALLOW_CHAIR_CODE, device.isChairCodeAllowed()?1:0);
		rowId = mDb.insert(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, null, contentValues);
		return rowId;
	}

	/**
	 * Finds rows by oldName and writes all fields from device, which allows renaming; returns the
	 * count of changed rows.
	 */
	public int updateBridgeDevice(String oldName, BridgeDevice device)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(BRIDGE_DEVICE_NAME, device.getBridgeName());
		contentValues.put(BRIDGE_DEVICE_NUMBER, device.getBridgeNumber());
		contentValues.put(BRIDGE_DEVICE_CHAIR_CODE, device.getChairCode());
		contentValues.put(BRIDGE_DEVICE_EDITABLE, device.isEditable()?1:0);
		contentValues.put(BRIDGE_DEVICE_ALLOW_CHAIR_CODE, device.isChairCodeAllowed()?1:0);
		return mDb.update(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, contentValues, BRIDGE_DEVICE_NAME + "= ?", new String[] { oldName });
	}

	/**
	 * The cursor needs the columns createZalberaDeviceFromCursor reads. Verified, ringable and
	 * answerType become VERIFIED, FINDABLE and KEYGUARDED features, and devices where
	 * isTelDevice() is true get DELETABLE.
	 */
	public static Device createDeviceFromCursor(Cursor c) {

		ZalberaDevice rD =  createZalberaDeviceFromCursor(c);
		
		Device device = new Device();
		device.setAddress(rD.rawAddress);
		device.setDescription(rD.getDescription());
		if (rD.verified)
		{
			device.addFeature(Device.Feature.VERIFIED);
		}
		// Enabled mirrors the editable flag.
		device.setEnabled(rD.isEditable);

		if (rD.isRingable)
		{
			device.addFeature(Device.Feature.FINDABLE);
		}

		if (rD.answerType)
		{
			device.addFeature(Device.Feature.KEYGUARDED);
		}

		if (rD.isTelDevice())
		{
			device.addFeature(Device.Feature.DELETABLE);
		}
		
		device.priority = rD.priority;

		return device;
	}

	/**
	 * Reads exactly the ten columns projected by getDeviceCursor(null); any integer above 0 counts
	 * as true.
	 */
	static ZalberaDevice createZalberaDeviceFromCursor(Cursor c)
	{
		ZalberaDevice device = new ZalberaDevice();
		device.rawAddress = c.getString(c.getColumnIndex(DEVICE_RAW_ADDRESS));
		device.address = c.getString(c.getColumnIndex(DEVICE_ADDRESS));		
		device.setDescription(c.getString(c.getColumnIndex(DEVICE_DESCRIPTION)));	
		device.id = c.getString(c.getColumnIndex(DEVICE_ID));
		device.verified = c.getInt(c.getColumnIndex(DEVICE_VERIFIED)) > 0;
		device.purposeNumber = c.getInt(c.getColumnIndex(DEVICE_PURPOSE_NUMBER)) > 0;
		device.isEditable =  c.getInt(c.getColumnIndex(DEVICE_IS_EDITABLE)) > 0;
		device.isRingable =  c.getInt(c.getColumnIndex(DEVICE_IS_RINGABLE)) > 0;
		device.answerType = c.getInt(c.getColumnIndex(DEVICE_ANSWER_TYPE)) > 0;	  
		device.priority = c.getInt(c.getColumnIndex(PRIORITY));	
		return device;
	}
	
	/**
	 * The cursor must include the notify and alert columns. The purpose-number, editable and
	 * ringable flags are not read, so they keep ZalberaDevice's defaults.
	 */
	private static ZalberaDevice createZalberaDeviceFromNotificationDeviceCursor(Cursor c) {
		ZalberaDevice device = new ZalberaDevice();
		device.rawAddress = c.getString(c.getColumnIndex(DEVICE_RAW_ADDRESS));
		device.address = c.getString(c.getColumnIndex(DEVICE_ADDRESS));
		device.setDescription(c.getString(c.getColumnIndex(DEVICE_DESCRIPTION)));
		device.id = c.getString(c.getColumnIndex(DEVICE_ID));
		device.verified = c.getInt(c.getColumnIndex(DEVICE_VERIFIED)) > 0;		
		device.deviceNotify = c.getInt(c.getColumnIndex(DEVICE_NOTIFY)) > 0;
		device.deviceNotifyType = c.getString(c.getColumnIndex(DEVICE_NOTIFY_TYPE));
		device.alertAttachVoiceMail = c.getInt(c.getColumnIndex(DEVICE_ALERT_ATTACH_VOICEMAIL)) > 0;
		device.alertTranscriptions = c.getInt(c.getColumnIndex(DEVICE_ALERT_TRANSCRIPTIONS)) > 0;
		device.alertMissedCall = c.getInt(c.getColumnIndex(DEVICE_ALERT_MISSED_CALL)) > 0;
		device.alertVoicemail = c.getInt(c.getColumnIndex(DEVICE_ALERT_VOICEMAIL)) > 0;
		device.answerType = c.getInt(c.getColumnIndex(DEVICE_ANSWER_TYPE)) > 0 ? true : false;	  
		device.deviceNotifyType = c.getString(c.getColumnIndex(DEVICE_NOTIFY_TYPE));	
		device.priority = c.getInt(c.getColumnIndex(PRIORITY));
		return device;
	}
	
	/**
	 * Maps the current bridge row into the module's BridgeDevice with 0 or 1 flags turned into
	 * booleans.
	 */
	private BridgeDevice createBridgeDeviceFromCursor(Cursor c) {
		BridgeDevice device = new BridgeDevice();
		device.setBridgeName(c.getString(c.getColumnIndex(BRIDGE_DEVICE_NAME)));		
		device.setBridgeNumber(c.getString(c.getColumnIndex(BRIDGE_DEVICE_NUMBER)));
		device.setChairCode(c.getString(c.getColumnIndex(BRIDGE_DEVICE_CHAIR_CODE)));
		device.setEditable(c.getInt(c.getColumnIndex(BRIDGE_DEVICE_EDITABLE)) > 0);
		device.setAllowChairCode(c.getInt(c.getColumnIndex(BRIDGE_DEVICE_ALLOW_CHAIR_CODE)) > 0);
		return device;
	}

	/**
	 * Same mapping as createBridgeDeviceFromCursor but into the core Bridge model, for callers
	 * holding a bridge cursor.
	 */
	public static Bridge makeBridgeFromCursor(Cursor c) {
		Bridge device = new Bridge();
		device.setBridgeName(c.getString(c.getColumnIndex(BRIDGE_DEVICE_NAME)));
		device.setBridgeNumber(c.getString(c.getColumnIndex(BRIDGE_DEVICE_NUMBER)));
		device.setChaircode(c.getString(c.getColumnIndex(BRIDGE_DEVICE_CHAIR_CODE)));
		device.setEditable(c.getInt(c.getColumnIndex(BRIDGE_DEVICE_EDITABLE)) > 0);
		device.setAllowChairCode(c.getInt(c.getColumnIndex(BRIDGE_DEVICE_ALLOW_CHAIR_CODE)) > 0);
		return device;
	}
	
	/**
	 * Maps every device row through getDeviceCursor(null), so notify and alert fields are not
	 * filled.
	 */
	public List<ZalberaDevice> getZalberaDevices()
	{
		Cursor c = null;
		List<ZalberaDevice> deviceList = new ArrayList<ZalberaDevice>();
		try {
		c = getDeviceCursor(null);

		while (c.moveToNext()) {
			ZalberaDevice device =  createZalberaDeviceFromCursor(c);
			deviceList.add(device);
		}
		} 
		finally {
			if (c != null) {
				c.close();
			}
		}

		return deviceList;
	}

	/**
	 * Counts devices whose id starts with "tel:" and that are not purpose numbers. COUNT(*)
	 * returns exactly one row, so the starting value is overwritten whenever the query runs.
	 */
	public int getCountOfZalberaTelDevices() {
		String SQL_STATEMENT = "SELECT COUNT(*) FROM device" + " WHERE did LIKE 'tel:%' AND purposeNumber='0'";
		Cursor c = null;
		int result = 10;
		try {
			c = mDb.rawQuery(SQL_STATEMENT, null);
			if (c.moveToFirst()) {
				result = c.getInt(0);									
				Log.d("BTVoiceApps", "COUNT OF DEVS: " + result);
			}

		} 
		finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * @param deviceAddress address to look up; with null the first stored device is returned
	 */
	public ZalberaDevice getZalberaDevice(String deviceAddress)
	{
		Cursor c = null;
		ZalberaDevice device = null;
		try {
			// A "tel:" prefix is stripped before matching raw or formatted address, e.g.
			// "tel:+441234" is looked up as "+441234".
			c = getDeviceCursor(deviceAddress != null ? deviceAddress.replace("tel:", "") : deviceAddress);

			if (c.moveToFirst()) {
				device =  createZalberaDeviceFromCursor(c);
			} 
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return device;
	}
		
	/**
	 * For each device, updates address, editable and ringable on the rows whose id matches; the id
	 * is quoted after escaping single quotes.
	 */
	public void updateOVADevices(List<ZalberaDevice> ovaDeviceList)
	{
		for (ZalberaDevice zalberaDevice : ovaDeviceList)
		{
			ContentValues args = new ContentValues();
			args.put(DEVICE_ADDRESS, zalberaDevice.address);
			// Boolean values in ContentValues are bound as 1 or 0, matching the other integer
			// flags.
			args.put(DEVICE_IS_EDITABLE, zalberaDevice.isEditable);
			args.put(DEVICE_IS_RINGABLE, zalberaDevice.isRingable);
			// update on did==OVA device did
			mDb.update(DATABASE_TABLE_DEVICE, args, DEVICE_ID + "='" + escapeSqlLiteral(zalberaDevice.id) +"'", null);
		}
	}

	

	/**
	 * Delete and insert run under one class-wide lock, so adapter instances in other threads never
	 * see the table with two users or between the two steps.
	 */
	public void updateUser(ZalberaUser user)
	{
		synchronized (ZalberaDBAdapter.class)
		{
			mDb.delete(DATABASE_TABLE_USER, null, null);
			insertUser(user);
		}
	}
	
	/**
	 * Note you will want to delete all before inserting as the user table should
	 * only have one entry in it.
	 */
	private long insertUser(ZalberaUser user)
	{
		// Java monitors are re-entrant, so taking the class lock again inside updateUser's lock
		// does not block.
		synchronized (ZalberaDBAdapter.class)
		{
			long rowId = 0;
			ContentValues contentValues = new ContentValues();
			contentValues.put(USER_LOGIN, user.login);
			contentValues.put(USER_FIRST_NAME, user.forename);
			contentValues.put(USER_LAST_NAME, user.surname);
			contentValues.put(USER_EMAIL_ADDRESS, user.emailAddress);
			contentValues.put(USER_TRANSCRIPTION_MODE, user.transcriptionMode);
			contentValues.put(USER_VM_PIN, user.voicemailPin);
			contentValues.put(USER_LOCALE, user.locale);
			contentValues.put(USER_RAW_JSON, user.rawMetaJson);

			rowId = mDb.insert(DATABASE_TABLE_USER, null, contentValues);
			return rowId;
		}
	}

	/**
	 * Returns the first user row or null when the table is empty, under the same class lock as
	 * updateUser.
	 */
	public ZalberaUser getUser()
	{
		synchronized (ZalberaDBAdapter.class)
		{
			Cursor c = null;
			ZalberaUser user = null;
			try {
				c = getUserCursor();
				if(c.moveToFirst())
				{	
					user = createZalberaUserFromCursor(c);
				} 
			} finally {
				if (c != null)
				{
					c.close();
				}
			}
			return user;
		}
	}

	private Cursor getUserCursor() {
		return mDb.query(DATABASE_TABLE_USER, null, null, null, null, null, null);
	}

	/**
	 * The columns are copied as stored, then rawMetaJson, when present, is parsed into the user's
	 * metadata.
	 */
	private ZalberaUser createZalberaUserFromCursor(Cursor c)
	{
		ZalberaUser user = new ZalberaUser();
		user.login = c.getString(c.getColumnIndex(USER_LOGIN));
		user.forename = c.getString(c.getColumnIndex(USER_FIRST_NAME));
		user.surname = c.getString(c.getColumnIndex(USER_LAST_NAME));
		user.emailAddress = c.getString(c.getColumnIndex(USER_EMAIL_ADDRESS));
		user.transcriptionMode = c.getString(c.getColumnIndex(USER_TRANSCRIPTION_MODE));
		user.voicemailPin = c.getString(c.getColumnIndex(USER_VM_PIN));
		user.locale = c.getString(c.getColumnIndex(USER_LOCALE));
		user.rawMetaJson = c.getString(c.getColumnIndex(USER_RAW_JSON));
		if(user.rawMetaJson != null)
		{
			try {
				user.parseMetaData(new JSONObject(user.rawMetaJson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return user;
	}
	
	/**
	 * True only when exactly one row matches; the primary key on the pair allows no more than one.
	 */
	public boolean isContactNumberAFavourite(long contactId, long contactNumberId)
	{
		long numberOfRows = 0;

		Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM favourites WHERE contact_id=? AND contact_number=?;", new String[] { String.valueOf((contactId)), String.valueOf((contactNumberId)) });

		boolean result = false;
		try {
			if (c.moveToFirst()) 
			{
				numberOfRows = c.getInt(0);
				if(numberOfRows == 1)
				{
					result = true;
				} else {
					result = false;
				}
			}
		} 
		finally {
			if (c != null) {
				c.close();
			}
		}
		return result;

	}

	/**
	 * Returns both columns of every favourite; the caller closes the cursor.
	 */
	public Cursor getFavouritesCursor()
	{
		Cursor c = mDb.query(DATABASE_TABLE_FAVOURITES, new String[] { FAV_CONTACT_ID , FAV_CONTACT_TELEPHONE_NUMBER_ID}, 
		null, null, null,null, null);
		return c;
	}

	/**
	 * Returns the new row id, or -1 when the pair is already a favourite, because of the primary
	 * key.
	 */
	public long insertFavourite(long contactId, long contactNumberId)
	{
		ContentValues values = new ContentValues();
		values.put(FAV_CONTACT_ID, contactId);
		values.put(FAV_CONTACT_TELEPHONE_NUMBER_ID, contactNumberId);

		long rowId = 0;
		 
		rowId = mDb.insert(DATABASE_TABLE_FAVOURITES, null, values);
		return rowId;
	}

	/**
	 * Removes one contact and number pair, returning 0 or 1.
	 */
	public int deleteFavourite(long contactId, long contactNumberId)
	{
		int deletedRows = 0;
		deletedRows = mDb.delete(DATABASE_TABLE_FAVOURITES, FAV_CONTACT_ID +" =?" + " AND " + FAV_CONTACT_TELEPHONE_NUMBER_ID +"=?", 
				new String[] { String.valueOf((contactId)), String.valueOf((contactNumberId)) });
		return deletedRows;
	}
	
	/**
	 * Removes every favourite number of a contact.
	 */
	public int deleteFavourite(long contactId)
	{
		int deletedRows = 0;
		deletedRows = mDb.delete(DATABASE_TABLE_FAVOURITES, FAV_CONTACT_ID +" =?", 
				new String[] { String.valueOf(contactId)});
		return deletedRows;
	}

	
	/**
	 * Deletes logs of one source and target pair whose start and end fall inside the range, bounds
	 * included; a log with no end time never matches since comparing NULL is not true.
	 */
	public int deleteCallLogsForSourceAndTarget(String sourceURI, String targetURI, long startTime, long endTime) {
		return mDb.delete(DATABASE_TABLE_CALL_LOGS, CALL_START + " >= ? AND " + CALL_END + " <= ? and " + CALL_SRC_URI+ "= ? AND " + CALL_TARGET_URI + " = ?", new String[]{String.valueOf(startTime), String.valueOf(endTime), sourceURI, targetURI});
	}


	/**
	 * Empties device, user, messages, call log, conference and favourites; bridge, bridge control
	 * and control tables keep their rows, and media files are left alone.
	 */
	public void resetDatabase() {

		for(String tableName : new String[]{DATABASE_TABLE_DEVICE, DATABASE_TABLE_USER, DATABASE_TABLE_MESSAGES, DATABASE_TABLE_CALL_LOGS, DATABASE_TABLE_CONFERENCE, DATABASE_TABLE_FAVOURITES})
		{
			mDb.execSQL("delete from " + tableName);
		}

	}

	/**
	 * Empties device, messages, conference, both bridge tables and user, leaving call logs,
	 * favourites and controls untouched.
	 */
	public void minimalDatabaseReset() 
	{
		for(String tableName : new String[]{DATABASE_TABLE_DEVICE, DATABASE_TABLE_MESSAGES, DATABASE_TABLE_CONFERENCE, DATABASE_TABLE_CONFERENCE_BRIDGE_CONTROLS, DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, DATABASE_TABLE_USER})
		{
			mDb.execSQL("delete from " + tableName);
		}
	}

	/**
	 * Counts the rows of any table name given.
	 */
	public long getTableEntriesCount(String table) {
		return DatabaseUtils.queryNumEntries(mDb, table);
	}

	/**
	 * Orders by the editable flag, so non-editable bridges (0) come before editable ones (1).
	 */
	public Cursor getBridgeDeviceCursor()
	{
		Cursor c = mDb.query(DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE, null, null, null, null, null, BRIDGE_DEVICE_EDITABLE + " ASC");
		return c;
	}

	/**
	 * Like newCallFromCallLogsCursor, but it sets time instead of start and end, parses outcome
	 * with the core Outcome enum, and sets a call type only for OUTBOUND or INBOUND.
	 */
	public static com.bt.voiceapps.core.common.model.CallLog makeCallLogFromCursor(Cursor c)
	{
		com.bt.voiceapps.core.common.model.CallLog call = new com.bt.voiceapps.core.common.model.CallLog();
		call.setId(c.getLong(c.getColumnIndexOrThrow(KEY_ROWID)));
		call.setPlatformId(c.getString(c.getColumnIndexOrThrow(KEY_ID)));
		call.setSourceURI(c.getString(c.getColumnIndexOrThrow(CALL_SRC_URI)));
		call.setTargetURI(c.getString(c.getColumnIndexOrThrow(CALL_TARGET_URI)));
		call.setTime(new Date(c.getLong(c.getColumnIndexOrThrow(CALL_START))));
		call.setStartOfDay(call.getTime().getTime());

		Call.Direction direction = Call.Direction.valueOf(c.getString(c.getColumnIndexOrThrow(CALL_DIRECTION)));
		com.bt.voiceapps.core.common.model.CallLog.Outcome outcome = com.bt.voiceapps.core.common.model.CallLog.Outcome.valueOf(c.getString(c.getColumnIndexOrThrow(CALL_OUTCOME)));

		if (direction == Call.Direction.OUTBOUND)
		{
			call.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.OUTGOING);
		}
		else if (direction == Call.Direction.INBOUND)
		{
			// An inbound MISSED call becomes type MISSED with outcome MISSED; any other inbound
			// outcome is INCOMING.
			if (outcome == com.bt.voiceapps.core.common.model.CallLog.Outcome.MISSED)
			{
				call.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.MISSED);
				call.setOutcome(com.bt.voiceapps.core.common.model.CallLog.Outcome.MISSED);
			}
			else
			{
				call.setCallType(com.bt.voiceapps.core.common.model.CallLog.Type.INCOMING);
			}
		}

		return call;
	}

	/**
	 * Assigned once in the constructor from getWritableDatabase and shared by every query; it
	 * stops working once close() runs.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Opens bt.db at DATABASE_VERSION and calls onCreate or onUpgrade as needed; its context is
	 * later used to schedule the refresh alarm.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		private Context context;

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		/**
		 * Every table statement says "if not exists", so onUpgrade can call this after dropping
		 * only some tables and the untouched tables keep their data.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_CREATE_MESSAGES);
			db.execSQL(DATABASE_CREATE_CALL_LOG);
			db.execSQL(DATABASE_CREATE_CONFERENCE);
			db.execSQL(DATABASE_CREATE_DEVICE);
			db.execSQL(DATABASE_CREATE_USER);
			db.execSQL(DATABASE_CREATE_FAVOURITES);
			db.execSQL(DATABASE_CREATE_CONFERENCE_BRIDGE_CONTROLS);
			db.execSQL(DATABASE_CREATE_CONFERENCE_CONTROLS);
			db.execSQL(DATABASE_CREATE_CONFERENCE_BRIDGE_DEVICE);
			
			// Triggers
			db.execSQL(DATABASE_UPDATE_MESSAGE_TRIGGER);
			
			// Indexes
			try {
				// The index statements throw when the index already exists, as when onUpgrade
				// reruns onCreate on kept tables, so failures are only logged.
				db.execSQL(FAVOURITES_IX_CREATE);
				} catch (Exception e) {
				Log.i("BTVoiceApps", "Could not create index.", e);
			}
			try {
				db.execSQL(PHONE_FORMATTED_IX_CREATE);
				} catch (Exception e) {
				Log.i("BTVoiceApps", "Could not create index.", e);
			}
	
			
		}

		/**
		 * Branches run in order and can each drop tables and set the refresh flag; onCreate then
		 * recreates the dropped tables. Example: 30 to 38 skips every branch but the one for old
		 * versions up to 36, which drops devices, messages, conference and both bridge tables and
		 * clears the flag, so no alarm follows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w("BTVoiceApps", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

			boolean shouldRefreshData = false;
			// These two branches test the new version exactly, so they only apply when upgrading
			// to 18 or 19.
			if (newVersion == 18)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DEVICE);
				shouldRefreshData = true;
			} 
			else if (newVersion == 19)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER);
				shouldRefreshData = true;
			}
			
			// get rid of call logs table
			if(newVersion >= 21 && oldVersion < 21)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CALL_LOGS);
				shouldRefreshData = true;
			}
			if(newVersion >= 22 && oldVersion < 22)
			{						
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFERENCE);
				shouldRefreshData = true;
			}
			if(newVersion >= 23 && oldVersion < 23)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DEVICE);
				shouldRefreshData = true;
			}
			if(newVersion >= 24 && oldVersion < 24)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CALL_LOGS);
				shouldRefreshData = true;
			}
			if (newVersion >= 25 && oldVersion < 25)
			{
				shouldRefreshData = true;
			}
			if (newVersion == 27)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CALL_LOGS);
				shouldRefreshData = true;
			}
			// Applies only when upgrading to version 36 or lower; with DATABASE_VERSION at 38 it
			// does not run.
			if (newVersion <= 36)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_USER);
				shouldRefreshData = true;
			}
			// This branch sets the flag back to false, so an upgrade from 20 to 38 ends with no
			// alarm even though the 21 to 25 branches set it to true.
			if(oldVersion <= 36 && newVersion >= 37)
			{						
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DEVICE);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFERENCE);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFERENCE_BRIDGE_CONTROLS);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONFERENCE_BRIDGE_DEVICE);
				shouldRefreshData = false;
			}
			
			// Recreates whichever tables were dropped; on a 37 to 38 upgrade nothing was dropped
			// and this only recreates missing tables.
			onCreate(db);
			
			if(shouldRefreshData)
			{
				// Schedules a single refresh alarm through AlarmScheduler with a 0 offset, so
				// dropped data can be fetched again.
				AlarmScheduler.scheduleSingleAlarm(context, AlarmScheduler.ALARM_TYPE_REFRESH, 0L, null);
			}
		}
	}

}
