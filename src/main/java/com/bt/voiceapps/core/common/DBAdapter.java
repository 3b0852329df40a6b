/*
 * Stores the app's devices, call log entries, messages, alerts, conference bridges and conference
 * control sets in one SQLite database, and hands them back as model objects. The inner
 * DatabaseHelper creates the six tables on first open and runs the upgrade steps. The constructor
 * opens one writable handle, which every method shares until close() is called. Writers turn model
 * objects into ContentValues and report success as a boolean or a row count. List readers wrap the
 * query Cursor in a typed ObjectCursor subclass whose getObject() maps the current row to a model,
 * and that cursor is still open when the method returns.
 */
package com.bt.voiceapps.core.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.service.AlarmScheduler;
import com.bt.voiceapps.core.view.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DBAdapter {

	private static final String DATABASE_NAME = "magenta";
	public static final String CONTACT_NAME = "contact_name";
	
	// Declare all the tables and field names to be used //////////////////////
	private static final String DATABASE_TABLE_DEVICE = "devices";
	private static final String DATABASE_TABLE_CALL_LOGS = "call_log";
	private static final String DATABASE_TABLE_MESSAGES = "messages";
	private static final String DATABASE_TABLE_ALERTS = "alerts";
	private static final String DATABASE_TABLE_BRIDGES = "bridges";
	private static final String DATABASE_TABLE_CONFERENCE_CONTROLS = "controls";
	
	private static final String DEVICE_ADDRESS = "address";
	private static final String DEVICE_DESCRIPTION = "description";
	private static final String FEATURES = "features";
	private static final String PRIORITY = "priority";
	
	/**
	 * Text key from the server side, declared unique in both call_log and messages; message
	 * updates, deletes and modify-time lookups all match rows on it.
	 */
	private static final String PLATFORM_ID = "platformid";
	private static final String MESSAGE_FILE_ID = "fileid";
	/**
	 * Holds SQLite CURRENT_TIMESTAMP text ("yyyy-MM-dd HH:mm:ss" in UTC), set by the column
	 * default on insert and by a trigger on update, and read back through parseModifyTime.
	 */
	private static final String RECORD_MODIFY_TIME = "modify_time";
	private static final String TYPE = "type";
	private static final String TIME = "time";
	/**
	 * One column name shared by four tables with different meanings: the call address in call_log,
	 * the sender in messages, the alert address in alerts and the bridge number in bridges.
	 */
	private static final String URI = "uri";
	private static final String MESSAGE_DURATION = "duration";
	private static final String MESSAGE_BODY = "body";
	private static final String MESSAGE_STATUS = "status";
	private static final String MESSAGE_TRANSCRIPTION_STATUS = "transcription_status";
	
	// Conference Controls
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
	
	private static final String BRIDGE_NAME = "name";
	private static final String BRIDGE_CODE			= "code";
	private static final String BRIDGE_EDITABLE		= "bridge_editable";
	private static final String BRIDGE_ALLOW_CHAIR_CODE = "bridge_allow_chair_code";
	
	/**
	 * The row id column ("_id"), filled by autoincrement in every table; CallLogCursor reads it so
	 * updateCallLogContactName can later target the row.
	 */
	private static final String KEY_ROWID = BaseColumns._ID;
	
	/**
	 * Passed to SQLiteOpenHelper; opening a database stored under a lower version makes the helper
	 * run onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Reads columns by name, so a devices query must return address, features, description and
	 * priority; getAllDevices asks for all columns.
	 */
	public class DeviceCursor extends ObjectCursor<Device> {
		public DeviceCursor(Cursor cursor) {
			super(cursor);
		}
		@Override
		public Device getObject() {
			Device d = new Device();
			
			d.setAddress(mCursor.getString(mCursor.getColumnIndex(DEVICE_ADDRESS)));
			d.setFeatures(mCursor.getInt(mCursor.getColumnIndex(FEATURES)));
			d.setDescription(mCursor.getString(mCursor.getColumnIndex(DEVICE_DESCRIPTION)));
			d.setPriority(mCursor.getInt(mCursor.getColumnIndex(PRIORITY)));
			
			return d;
		}
	}
	
	public class CallLogCursor extends ObjectCursor<CallLog> {
		public CallLogCursor(Cursor cursor) {
			super(cursor);
		}
		
		@Override
		public CallLog getObject() {
			CallLog c = new CallLog();
						
			c.setId(mCursor.getLong(mCursor.getColumnIndex(KEY_ROWID)));
			
			c.setPlatformId(mCursor.getString(mCursor.getColumnIndex(PLATFORM_ID)));
				
			// call_log keeps one address per row (the source for incoming and missed calls, the
			// target otherwise, see insertCallLog), so both ends are filled from that single
			// column.
			c.setTargetURI(mCursor.getString(mCursor.getColumnIndex(URI)));
			c.setSourceURI(mCursor.getString(mCursor.getColumnIndex(URI)));
					
			// The time column holds epoch milliseconds, as written by insertCallLog.
			c.setTime(new Date(mCursor.getLong(mCursor.getColumnIndex(TIME))));
			
			c.setCallTypeFromInt(mCursor.getInt(mCursor.getColumnIndex(TYPE)));
			
			// A NULL or empty contact_name is skipped, so the CallLog keeps the contact name it
			// had after construction.
			if (mCursor.getString(mCursor.getColumnIndex(CONTACT_NAME)) != null && !mCursor.getString(mCursor.getColumnIndex(CONTACT_NAME)).equals("")) {
				c.setContactName(mCursor.getString(mCursor.getColumnIndex(CONTACT_NAME)));
			}
			
			// The outcome is not stored; it is derived from the stored type, and only MISSED sets
			// one.
			if (c.getCallType() == CallLog.Type.MISSED) {
				c.setOutcome(CallLog.Outcome.MISSED);
			}
			
			return c;
		}
	}
	

	public class MessageCursor extends ObjectCursor<Message> {
		public MessageCursor(Cursor cursor) {
			super(cursor);
		}
		@Override
		public Message getObject() {
			Message m = new Message();
			
			m.setPlatformId(mCursor.getString(mCursor.getColumnIndex(PLATFORM_ID)));
			
			m.setMediaId(mCursor.getString(mCursor.getColumnIndex(MESSAGE_FILE_ID)));
			
			m.setTimestamp(mCursor.getLong(mCursor.getColumnIndex(TIME)));
			
			m.setSourceURI(mCursor.getString(mCursor.getColumnIndex(URI)));
			
			m.setDuration(mCursor.getInt(mCursor.getColumnIndex(MESSAGE_DURATION)));
			
			m.setBody(mCursor.getString(mCursor.getColumnIndex(MESSAGE_BODY)));
			
			m.setStatusFromInt(mCursor.getInt(mCursor.getColumnIndex(MESSAGE_STATUS)));
			// modify_time comes back as text, and parseModifyTime turns it into epoch
			// milliseconds, or 0 if the text does not parse.
			m.setModifiedTimestamp(parseModifyTime(mCursor.getString(mCursor.getColumnIndex(RECORD_MODIFY_TIME))));
			
			m.setTranscriptionStatusFromInt(mCursor.getInt(mCursor.getColumnIndex(MESSAGE_TRANSCRIPTION_STATUS)));
			
			return m;
		}
	}

	
	public class AlertCursor extends ObjectCursor<Alert> {
		public AlertCursor(Cursor cursor) {
			super(cursor);
		}
		@Override
		public Alert getObject() {
			Alert a = new Alert();
			
			// Alerts keep their address in the shared uri column.
			a.setAddress(mCursor.getString(mCursor.getColumnIndex(URI)));
			a.setFeatures(mCursor.getInt(mCursor.getColumnIndex(FEATURES)));
			
			return a;
		}
	}
	
	public class BridgeCursor extends ObjectCursor<Bridge> {
		public BridgeCursor(Cursor cursor) {
			super(cursor);
		}
		@Override
		public Bridge getObject() {
			Bridge b = new Bridge();
			
			b.setBridgeName(mCursor.getString(mCursor.getColumnIndex(BRIDGE_NAME)));
			b.setBridgeNumber(mCursor.getString(mCursor.getColumnIndex(URI)));
			b.setChaircode(mCursor.getString(mCursor.getColumnIndex(BRIDGE_CODE)));
			// Flags are stored as integers 1 or 0 (see addBridge), so any other stored value reads
			// as false.
			b.setEditable(mCursor.getInt(mCursor.getColumnIndex(BRIDGE_EDITABLE)) == 1);
			b.setAllowChairCode(mCursor.getInt(mCursor.getColumnIndex(BRIDGE_ALLOW_CHAIR_CODE)) == 1);			
			return b;
		}
	}
	
	
	private final Context context;

	private DatabaseHelper dbHelper;
	/**
	 * Single writable handle opened in the constructor and used by every method; it becomes
	 * unusable once close() has run.
	 */
	private SQLiteDatabase mDb;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
		// The first getWritableDatabase call creates or upgrades the schema through
		// DatabaseHelper, so constructing an adapter already touches the database file.
		mDb = dbHelper.getWritableDatabase();
	}

	
	public void close() {
		Log.d("BTVoiceApps", "closing database");
		// Closing the helper closes the database mDb refers to, so no other method of this adapter
		// should be called afterwards.
		dbHelper.close();
	}

	/** Adds conference controls to the database
	 * @param controls The conference controls to be added to the database
	 */
	public long insertConferenceControls(ConferenceControls controls) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONFERENCE_CONTROL_SET_NAME, controls.controlSetName);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME, controls.automaticVolume);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME_LOCKED, controls.automaticVolumeLocked);
		initialValues.put(CONFERENCE_ROLL_CALL, controls.rollCall);
		initialValues.put(CONFERENCE_ROLL_CALL_LOCKED, controls.rollCallLocked);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT, controls.participantCount);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT_LOCKED, controls.participantCountLocked);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT, controls.muteParticipants);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT_LOCKED, controls.muteParticipantsLocked);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE, controls.recordConference);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE_LOCKED, controls.recordConferenceLocked);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE, controls.lockConference);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE_LOCKED, controls.lockConferenceLocked);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS, controls.stopAnnouncement);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED, controls.stopAnnouncementLocked);
		initialValues.put(CONFERENCE_END_CONFERENCE, controls.endConference);
		initialValues.put(CONFERENCE_END_CONFERENCE_LOCKED, controls.endConferenceLocked);
		initialValues.put(CONFERENCE_MUTE_ME, controls.muteMe);
		initialValues.put(CONFERENCE_MUTE_ME_LOCKED, controls.muteMeLocked);
		// insert returns -1 when a constraint fails, for example a control set name that already
		// exists (the column is unique) or a null value in any text column, which are all declared
		// not null.
		long rowId =  mDb.insert(DATABASE_TABLE_CONFERENCE_CONTROLS, null, initialValues);
		return rowId;
	}
	
	/** Updates the conference controls in the database
	 * @param controls The conference controls to be updated in the database
	 */
	public int updateConferenceControls(ConferenceControls controls, String controlSetName) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONFERENCE_CONTROL_SET_NAME, controls.controlSetName);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME, controls.automaticVolume);
		initialValues.put(CONFERENCE_AUTOMATIC_VOLUME_LOCKED, controls.automaticVolumeLocked);
		initialValues.put(CONFERENCE_ROLL_CALL, controls.rollCall);
		initialValues.put(CONFERENCE_ROLL_CALL_LOCKED, controls.rollCallLocked);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT, controls.participantCount);
		initialValues.put(CONFERENCE_PARTICIPANT_COUNT_LOCKED, controls.participantCountLocked);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT, controls.muteParticipants);
		initialValues.put(CONFERENCE_MUTE_PARTICIPANT_LOCKED, controls.muteParticipantsLocked);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE, controls.recordConference);
		initialValues.put(CONFERENCE_RECORD_CONFERENCE_LOCKED, controls.recordConferenceLocked);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE, controls.lockConference);
		initialValues.put(CONFERENCE_LOCK_CONFERENCE_LOCKED, controls.lockConferenceLocked);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS, controls.stopAnnouncement);
		initialValues.put(CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED, controls.stopAnnouncementLocked);
		initialValues.put(CONFERENCE_END_CONFERENCE, controls.endConference);
		initialValues.put(CONFERENCE_END_CONFERENCE_LOCKED, controls.endConferenceLocked);
		initialValues.put(CONFERENCE_MUTE_ME, controls.muteMe);
		initialValues.put(CONFERENCE_MUTE_ME_LOCKED, controls.muteMeLocked);
		
		// Rows are matched on the controlSetName argument while controls.controlSetName is
		// written, so passing the old name with a new name in controls renames the set.
		return mDb.update(DATABASE_TABLE_CONFERENCE_CONTROLS, initialValues, CONFERENCE_CONTROL_SET_NAME + "= ?", new String [] {controlSetName });
	}
	
	/** Removes conference controls from the database
	 * @param controlSetName The name of the conference control set to be removed from the database
	 */
	public int removeConferenceControls(String controlSetName) {

		// The name column is unique, so the result is 0 or 1.
		return mDb.delete(DATABASE_TABLE_CONFERENCE_CONTROLS, CONFERENCE_CONTROL_SET_NAME + "= ?", new String [] {controlSetName });
	}
	
	/** Returns the values and locked flags of the conference control set with the given name,
	 * or null if none is stored
	 */
	public ConferenceControls getConferenceControls(String controlSetName) {
		Cursor c = null;
		
		ConferenceControls controls;
		
		try {
			// A distinct query over all columns; control_set_name is unique, so at most one row
			// matches.
			c = mDb.query(true, DATABASE_TABLE_CONFERENCE_CONTROLS, null, CONFERENCE_CONTROL_SET_NAME + " = ?", 
					new String [] { controlSetName }, null, null, null, null);
		
			controls = new ConferenceControls();
			// Returning from inside try still runs the finally block, so the cursor is closed on
			// the not-found path too.
			if (c.moveToFirst() == false) {
				return null;
			}
			
			// controlSetName is not read back, so the returned object holds only the option values
			// and their locked flags.
			controls.automaticVolume = c.getString(c.getColumnIndex(CONFERENCE_AUTOMATIC_VOLUME));
			controls.muteMe = c.getString(c.getColumnIndex(CONFERENCE_MUTE_ME));
			controls.rollCall = c.getString(c.getColumnIndex(CONFERENCE_ROLL_CALL));
			controls.participantCount = c.getString(c.getColumnIndex(CONFERENCE_PARTICIPANT_COUNT));
			controls.muteParticipants = c.getString(c.getColumnIndex(CONFERENCE_MUTE_PARTICIPANT));
			controls.recordConference = c.getString(c.getColumnIndex(CONFERENCE_RECORD_CONFERENCE));
			controls.lockConference = c.getString(c.getColumnIndex(CONFERENCE_LOCK_CONFERENCE));
			controls.stopAnnouncement = c.getString(c.getColumnIndex(CONFERENCE_STOP_ANNOUNCEMENTS));
			controls.endConference = c.getString(c.getColumnIndex(CONFERENCE_END_CONFERENCE));
		
			// Locked flags are integer columns that default to 0 when an insert leaves them out.
			controls.automaticVolumeLocked = c.getInt(c.getColumnIndex(CONFERENCE_AUTOMATIC_VOLUME_LOCKED));
			controls.muteMeLocked = c.getInt(c.getColumnIndex(CONFERENCE_MUTE_ME_LOCKED));
			controls.rollCallLocked = c.getInt(c.getColumnIndex(CONFERENCE_ROLL_CALL_LOCKED));
			controls.participantCountLocked = c.getInt(c.getColumnIndex(CONFERENCE_PARTICIPANT_COUNT_LOCKED));
			controls.muteParticipantsLocked = c.getInt(c.getColumnIndex(CONFERENCE_MUTE_PARTICIPANT_LOCKED));
			controls.recordConferenceLocked = c.getInt(c.getColumnIndex(CONFERENCE_RECORD_CONFERENCE_LOCKED));
			controls.lockConferenceLocked = c.getInt(c.getColumnIndex(CONFERENCE_LOCK_CONFERENCE_LOCKED));
			controls.stopAnnouncementLocked = c.getInt(c.getColumnIndex(CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED));
			controls.endConferenceLocked = c.getInt(c.getColumnIndex(CONFERENCE_END_CONFERENCE_LOCKED));
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return controls;
	}
	
	
	public boolean addDevice(Device device) {
		ContentValues cv = new ContentValues();
		cv.put(DEVICE_ADDRESS, device.getAddress());
		cv.put(DEVICE_DESCRIPTION, device.getDescription());
		cv.put(FEATURES, device.getFeatures());
		cv.put(PRIORITY, device.priority);
		// address is unique, so adding a device whose address is already stored makes insert
		// return -1 and this return false.
		return mDb.insert(DATABASE_TABLE_DEVICE, null, cv) >= 0;
	}
	
	
	public boolean modifyDevice(Device device) {
		ContentValues cv = new ContentValues();
		cv.put(DEVICE_DESCRIPTION, device.getDescription());
		cv.put(FEATURES, device.getFeatures());
		// Rows are found by address and only description and features are rewritten; priority and
		// address stay as stored. True when at least one row changed.
		return mDb.update(DATABASE_TABLE_DEVICE, cv, DEVICE_ADDRESS + " = ?", new String[] { device.getAddress() }) > 0;		
	}
	
	
	public boolean removeDevice(Device device) {
		return removeDevice(device.getAddress());
	}
	
	public boolean removeDevice(String address) {
		// address is unique, so 0 or 1 rows go, and true means exactly one did.
		return mDb.delete(DATABASE_TABLE_DEVICE,
				DEVICE_ADDRESS + " = ?", new String[] { address }) == 1;
	}
	
	
	public boolean removeAllDevices() {
		// Returns false when the table was already empty, since the delete count is then 0.
		return mDb.delete(DATABASE_TABLE_DEVICE, null, null) > 0;
	}
	
	
	public ObjectCursor<Device> getAllDevices() {
		// Lowest priority value first.
		Cursor c = mDb.query(DATABASE_TABLE_DEVICE, null, null, null, null, null, PRIORITY + " ASC");
		return new DeviceCursor(c);
	}
	
	public String getSipUsernameDevice()
	{
		// Devices with priority 1 or 5 are the ones this lookup selects; the address of the first
		// matching row is returned.
		Cursor c = mDb.query(DATABASE_TABLE_DEVICE, null, PRIORITY + " = 1 OR " + PRIORITY + " = 5", null, null, null, null);
		try {
			//should only return a single device  
			c.moveToFirst();
			return c.getString(c.getColumnIndex(DEVICE_ADDRESS));
		} finally {
			// The address string is taken out before the finally block closes the cursor.
			c.close();
		}
	}
	
	/**
	 * modify_time is not written here, so the column default stamps CURRENT_TIMESTAMP; a duplicate
	 * platform id fails the unique constraint and returns false.
	 */
	public boolean insertMessage(Message message) {
		ContentValues cv = new ContentValues();
		cv.put(PLATFORM_ID, message.getPlatformId());
		cv.put(MESSAGE_FILE_ID, message.getMediaId());
		cv.put(TIME, message.getTimestamp());
		cv.put(URI, message.getSourceURI());
		cv.put(MESSAGE_DURATION, message.getDurationInMillis());
		cv.put(MESSAGE_BODY, message.getBody());
		cv.put(MESSAGE_STATUS, message.getStatusToInt());
		cv.put(MESSAGE_TRANSCRIPTION_STATUS, message.getTranscriptionStatusToInt());
		
		return  mDb.insert(DATABASE_TABLE_MESSAGES, null, cv) >= 0;
	}
	
	
	public ObjectCursor<Message> getMessage(String searchTerm) {

		StringBuffer whereClause = new StringBuffer();
		List<String> selectionArgs = new ArrayList<String>();
		
		// For a non-empty term, body, uri and time are OR-ed together, each with its own argument;
		// for term "07" the clause is "body like ? or uri like ? or time like ?" with three "%07%"
		// arguments. time holds numbers, so LIKE matches their decimal text.
		if (searchTerm != null && !"".equals(searchTerm)) {
			String[] fields = { MESSAGE_BODY, URI, TIME };
			for (int i = 0; i < fields.length; ++i) {
				if (whereClause.length() != 0) {
					whereClause.append(" or ");
				}
				whereClause.append(fields[i]).append(" like ?");
				selectionArgs.add("%" + searchTerm + "%");
			}
		}
		
		Log.d("BTVoiceApps","*** Messages Constraint: " + whereClause);
		
		Cursor c;
		// An empty term still takes this branch with an empty selection string, which Android's
		// query builder leaves out, so both null and "" return every message, newest first.
		if (searchTerm != null) {
			c = mDb.query(DATABASE_TABLE_MESSAGES, null, whereClause.toString(),
					selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "time DESC");
		} else {
			c = mDb.query(DATABASE_TABLE_MESSAGES, null, null, null, null, null, "time DESC");			
		}
		
		return new MessageCursor(c);
	}
	
	
	public boolean modifyMessage(Message message) {
		ContentValues cv = new ContentValues();
		cv.put(MESSAGE_FILE_ID, message.getMediaId());
		cv.put(TIME, message.getTimestamp());
		cv.put(URI, message.getSourceURI());
		cv.put(MESSAGE_DURATION, message.getDurationInMillis());
		cv.put(MESSAGE_BODY, message.getBody());
		cv.put(MESSAGE_STATUS, message.getStatusToInt());
		cv.put(MESSAGE_TRANSCRIPTION_STATUS, message.getTranscriptionStatusToInt());
		// Rows are matched on platform id, which is not itself rewritten; the update fires the
		// modify_time trigger, so the stored modify time moves forward.
		return mDb.update(DATABASE_TABLE_MESSAGES, cv, PLATFORM_ID + " = ?", new String[] { message.getPlatformId() }) > 0;
	}
	
	public ObjectCursor<Message> getOldestPendingMessages()
	{
		// Messages whose transcription status equals the PENDING value, oldest first, so callers
		// work through the backlog in arrival order.
		Cursor c = mDb.query( DATABASE_TABLE_MESSAGES, null, MESSAGE_TRANSCRIPTION_STATUS + " = ?", new String[] { Integer.toString(Message.TranscriptionState.PENDING.bit()) }, null, null, "time ASC");
		return new MessageCursor(c);
	}
	
	
	public ObjectCursor<Message> getUnreadMessages() {
		// Status is compared to the NEW value; no sort order is given.
		Cursor c = mDb.query(DATABASE_TABLE_MESSAGES, null, MESSAGE_STATUS + " = ?",  new String [] { Integer.toString(Message.Status.NEW.bit()) }, null, null, null);
		return new MessageCursor(c);
	}
	
	public long getLastMessageUpdate(Message m) {
		Cursor c = null;
		long result = -1;
		
		// Only modify_time is fetched, and the unique platform id gives at most one row.
		c = mDb.query(DATABASE_TABLE_MESSAGES, new String[] { RECORD_MODIFY_TIME }, PLATFORM_ID + " = ?",  new String [] { m.getPlatformId() }, null, null, null);
		try {
			// result stays -1 when no message has this platform id; otherwise it is epoch
			// milliseconds, or 0 if the stored text does not parse.
			if (c.moveToFirst() == true) {
				result = parseModifyTime(c.getString(c.getColumnIndex(RECORD_MODIFY_TIME)));
			}
		} finally {
			c.close();
		}
		
		return result;
	}
	
	// Reads the UTC date-time text written by CURRENT_TIMESTAMP as epoch milliseconds. Both
	// message tables store modify_time this way.
	public static long parseModifyTime(String value) {
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// SQLite writes CURRENT_TIMESTAMP in UTC, so parsing in the device's local zone would
		// shift the result by the zone offset.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(value).getTime();
		} catch (ParseException e) {
			// Text that does not match the pattern gives 0 rather than an exception.
			return 0L;
		}
	}

	public void removeMessage(Message m) {
		// The delete count is not returned; the call gives no sign whether any row matched.
		mDb.delete(DATABASE_TABLE_MESSAGES,
				PLATFORM_ID + " = ?", new String[] { m.getPlatformId() });
	}
	
	public ObjectCursor<Bridge> getBridges() {
		// No sort order is given, so rows come back in whatever order SQLite returns them.
		Cursor c = mDb.query(DATABASE_TABLE_BRIDGES, null, null, null, null, null, null);
		return new BridgeCursor(c);
	}
	
	public boolean addBridge(Bridge b) {
		ContentValues cv = new ContentValues();
		
		cv.put(BRIDGE_NAME, b.getBridgeName());
		cv.put(URI, b.getBridgeNumber());
		cv.put(BRIDGE_CODE, b.getChaircode());
		// Booleans are stored as 1 or 0, which is what BridgeCursor tests for.
		cv.put(BRIDGE_EDITABLE, b.isEditable() ? 1 : 0);
		cv.put(BRIDGE_ALLOW_CHAIR_CODE, b.isChairCodeAllowed() ? 1 : 0);
		
		// name is unique, so adding a second bridge with the same name makes insert return -1 and
		// this return false.
		return mDb.insert(DATABASE_TABLE_BRIDGES, null, cv) >= 0;
	}
	
	public boolean modifyBridge(Bridge b) {
		ContentValues cv = new ContentValues();
		
		cv.put(BRIDGE_NAME, b.getBridgeName());
		cv.put(URI, b.getBridgeNumber());
		cv.put(BRIDGE_CODE, b.getChaircode());
		cv.put(BRIDGE_EDITABLE, b.isEditable() ? 1 : 0);
		cv.put(BRIDGE_ALLOW_CHAIR_CODE, b.isChairCodeAllowed() ? 1 : 0);

		// The name is both written and used as the match key, so this cannot rename a bridge; it
		// rewrites the row that already has the bridge's current name.
		return mDb.update(DATABASE_TABLE_BRIDGES, cv, BRIDGE_NAME + " = ?", new String[] { b.getBridgeName() }) > 0;		
	}
	
	
	public boolean removeBridge(Bridge b) {
		// name is unique, so true means the one matching row was removed.
		return mDb.delete(DATABASE_TABLE_BRIDGES,
				BRIDGE_NAME + " = ?", new String[] { b.getBridgeName() }) == 1;		
	}
	
	public boolean removeAllBridges() {
		return mDb.delete(DATABASE_TABLE_BRIDGES, null, null) >= 0;
	}
	
	
	public boolean insertCallLog( CallLog call) {
			
		ContentValues cv = new ContentValues();
		
		cv.put( PLATFORM_ID, call.getPlatformId());
				
		// If it's an incoming call, use the source address
		// If it's an outgoing call, use the To field
		if (call.getCallType() == CallLog.Type.INCOMING || call.getCallType() == CallLog.Type.MISSED) {
			cv.put( URI, call.getSourceURI());
		} else {
			cv.put( URI, call.getTargetURI());
		}
		
		// Timestamp
		cv.put( TIME, call.getTime().getTime());
		
		// Type
		cv.put( TYPE, call.getCallTypeAsInt());
		
		// Handle the contact name
		if (call.getContactName() != null) {
			// When the name is null the column is left out and stays NULL, which CallLogCursor
			// then skips.
			cv.put( CONTACT_NAME, call.getContactName());
		}
		
		// insert returns -1 on a duplicate platform id or a null address, since uri is declared
		// not null.
		long res = mDb.insert(DATABASE_TABLE_CALL_LOGS, null, cv );

		if ( res < 0) {
			return false;
		}

		return true;
	}

	/** This function creates the SQL where clause that restricts the call log query to calls within
	 * the period of time set in the preferences
	 * @return A string containing the SQL where clause
	 */
	public String getCallLogsBetweenPreferenceDatesClause() {
		// Defaults to "2" when unset; Integer.parseInt throws NumberFormatException if the stored
		// text is not a number.
		String filterPreference = Preferences.getStringPreference(context, "pref_recents_filter", "2");
		long today = Calendar.getInstance().getTimeInMillis();
		long filterDate;
		int identifier;
		// Values other than 0, 1 and 2 fall through the switch and keep this -9000-day window.
		int cutoff = -9000;
		identifier = Integer.parseInt(filterPreference);
		// Preference 0 keeps 7 days, 1 keeps 28 days and 2 keeps 9000 days (about 24.6 years).
		// With 0, the clause becomes "time BETWEEN <now minus 7 days in ms> AND <now in ms>".
		switch (identifier) {
			case 0:
				cutoff = -7;
				break;
			case 1:
				cutoff = -28;
				break;
			case 2:
				cutoff = -9000;
				break;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, cutoff);
		filterDate = cal.getTimeInMillis();
		// Both bounds are epoch milliseconds written into the SQL text as literals, not bound
		// arguments.
		String whereCondition = TIME + " BETWEEN " + filterDate + " AND " + today;
		return whereCondition;
	}
	
	
	
	public ObjectCursor<CallLog> getCallLogs(String searchTerm) {
		Cursor c = null;
		StringBuffer whereClause = new StringBuffer();
		List<String> selectionArgs = new ArrayList<String>();
		
		// The OR group is wrapped in parentheses so a following " and " date clause applies to the
		// whole group; term "07" gives "(uri like ? or time like ? or contact_name like ?)" with
		// three "%07%" arguments.
		if (searchTerm != null && !"".equals(searchTerm)) {
			String[] fields = { URI, TIME, CONTACT_NAME };
			for (int i = 0; i < fields.length; ++i) {
				if (whereClause.length() != 0) {
					whereClause.append(" or ");
				} else {
					whereClause.append("(");
				}
				whereClause.append(fields[i]).append(" like ?");
				selectionArgs.add("%" + searchTerm + "%");
			}
			whereClause.append(")");
		}
		//filter only active if there is a setting
		if (Preferences.getStringPreference(context, "pref_recents_filter", null) != null) {
			// The " and " joiner is needed only when the search group came before it.
			if (searchTerm != null && !"".equals(searchTerm)) {
				whereClause.append(" and ");
			} 
			whereClause.append(getCallLogsBetweenPreferenceDatesClause());
		}
		Log.d("BTVoiceApps","*** Call Log Constraint: " + whereClause);
		// Newest first; an empty selection string adds no WHERE clause.
		c = mDb.query( DATABASE_TABLE_CALL_LOGS, null, whereClause.toString(),
				selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "time DESC");		
		return new CallLogCursor(c);
	}
	

	public ObjectCursor<CallLog> getMissedCallLogs(String searchTerm) {
		Cursor c = null;
		StringBuffer whereClause = new StringBuffer();
		List<String> selectionArgs = new ArrayList<String>();
		
		// Builds the same parenthesised OR group as getCallLogs, but leaves the closing
		// parenthesis to the step below.
		if (searchTerm != null && !"".equals(searchTerm)) {
			String[] fields = { URI, TIME, CONTACT_NAME };
			for (int i = 0; i < fields.length; ++i) {
				if (whereClause.length() != 0) {
					whereClause.append(" or ");
				} else {
					whereClause.append("(");
				}
				whereClause.append(fields[i]).append(" like ?");
				selectionArgs.add("%" + searchTerm + "%");
			}
		}
		// The clause is non-empty only when a search term was given, so this closes the group
		// opened in the loop and joins the next part.
		if (whereClause.length() != 0) {
			whereClause.append(") and ");
		} 
		// Every part added before the type test ends with " and ", so the finished clause is well
		// formed whichever parts are present.
		if (Preferences.getStringPreference(context, "pref_recents_filter", null) != null) {
			whereClause.append(getCallLogsBetweenPreferenceDatesClause());
			whereClause.append(" and ");
		}
		// The type test comes last and is always present, so the selection is never empty; the
		// number is written into the SQL text, not bound.
		whereClause.append(TYPE + " = " + Integer.toString(CallLog.Type.MISSED.bit()));
		Log.d("BTVoiceApps", "*** Call Log Constraint: " + whereClause);
		
		c = mDb.query(DATABASE_TABLE_CALL_LOGS, null, whereClause.toString(),
				selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "time DESC");
		return new CallLogCursor(c);
	}
	
	
	public boolean addAlert(Alert a) {
		ContentValues cv = new ContentValues();

		cv.put(URI, a.getAddress());
		cv.put(FEATURES, a.getFeatures());
		
		// The alert address is unique, so a duplicate makes insert return -1 and this return
		// false.
		return mDb.insert(DATABASE_TABLE_ALERTS, null, cv) >= 0;
	}
	

	public boolean modifyAlert(Alert a) {
		ContentValues cv = new ContentValues();
		
		cv.put(FEATURES, a.getFeatures());
		
		// Only features is rewritten; true means exactly one row matched the address.
		return mDb.update(DATABASE_TABLE_ALERTS, cv, URI + " = ?", new String[] { a.getAddress() }) == 1;		
	}
	

	public boolean removeAlert(Alert a) {
		// The address is unique, so true means the one matching row was removed.
		return mDb.delete(DATABASE_TABLE_ALERTS,
				URI + " = ?", new String[] { a.getAddress() }) == 1;		
	}
	

	public boolean removeAllAlerts() {
		return mDb.delete(DATABASE_TABLE_ALERTS, null, null) >= 0;
	}
	
	
	public ObjectCursor<Alert> getAllAlerts() {
		// No sort order is given.
		Cursor c = mDb.query(DATABASE_TABLE_ALERTS, null, null, null, null, null, null);
		return new AlertCursor(c);
	}
	
	
	/**
	 * An inner class so its onUpgrade can pass the adapter's context to AlarmScheduler.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each create statement uses "if not exists", so running this again from onUpgrade
			// creates only the tables that are missing.
			createDeviceTable(db);
			createCallLogTable(db);
			createMessageTable(db);
			createAlertTable(db);
			createBridgesTable(db);
			createConferenceControlsTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("BTVoiceApps", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			
			boolean shouldRefreshData = false;

			// Only an upgrade from version 1 drops a table (call_log), so its rows go; upgrades
			// from later versions keep every existing table and row.
			if (newVersion >= 2 && oldVersion == 1) {

				db.execSQL("DROP TABLE IF EXISTS call_log");
				shouldRefreshData = true;

			}
			
			// Recreates the dropped call_log and adds any table that did not exist in the old
			// version, for example the conference controls table.
			onCreate(db);
			
			if (shouldRefreshData) {
				// After call_log has been emptied, a refresh alarm is scheduled with a 0L
				// argument.
				AlarmScheduler.scheduleSingleAlarm(context, AlarmScheduler.ALARM_TYPE_REFRESH, 0L, null);
			}
			
		}
		
		/** Creates the conference controls database table if necessary
		 * @param db The SQLite database instance
		 */
		private void createConferenceControlsTable(SQLiteDatabase db) {
			// Option values are not-null text and each has an integer locked flag that defaults to
			// 0; the set name is unique and is the key used by the update, remove and get methods.
			String query = "create table if not exists " + DATABASE_TABLE_CONFERENCE_CONTROLS + " (" + 
				BaseColumns._ID + " integer primary key autoincrement, " +
				CONFERENCE_CONTROL_SET_NAME + " text unique not null, " +
				CONFERENCE_AUTOMATIC_VOLUME + " text not null, " +
				CONFERENCE_AUTOMATIC_VOLUME_LOCKED + " integer default 0, " +
				CONFERENCE_ROLL_CALL + " text not null, " +
				CONFERENCE_ROLL_CALL_LOCKED + " integer default 0, " +
				CONFERENCE_PARTICIPANT_COUNT + " text not null, " +
				CONFERENCE_PARTICIPANT_COUNT_LOCKED + " integer default 0, " +
				CONFERENCE_MUTE_PARTICIPANT + " text not null, " +
				CONFERENCE_MUTE_PARTICIPANT_LOCKED + " integer default 0, " +
				CONFERENCE_RECORD_CONFERENCE + " text not null, " +
				CONFERENCE_RECORD_CONFERENCE_LOCKED + " integer default 0, " +
				CONFERENCE_LOCK_CONFERENCE + " text not null, " +
				CONFERENCE_LOCK_CONFERENCE_LOCKED + " integer default 0, " +
				CONFERENCE_STOP_ANNOUNCEMENTS + " text not null, " +
				CONFERENCE_STOP_ANNOUNCEMENTS_LOCKED + " integer default 0, " +
				CONFERENCE_END_CONFERENCE + " text not null, " + 
				CONFERENCE_END_CONFERENCE_LOCKED + " integer default 0, " +
				CONFERENCE_MUTE_ME + " text not null, " + 
				CONFERENCE_MUTE_ME_LOCKED + " integer default 0" +
				" );";
			db.execSQL(query);
		}
			
		private void createDeviceTable(SQLiteDatabase db) {
			// address is unique and is the key used by modifyDevice and removeDevice; priority
			// defaults to 0 when not given.
			String query = "create table if not exists " + DATABASE_TABLE_DEVICE + " (" + 
			BaseColumns._ID + " integer primary key autoincrement, " +
			DEVICE_ADDRESS + " text unique not null, " + 
			DEVICE_DESCRIPTION + " text not null," + 
			FEATURES + " integer default 0," + 
			PRIORITY + " integer default 0" + 
			");";
			db.execSQL(query);
		}
		
		
		private void createCallLogTable(SQLiteDatabase db) {
			// platformid is unique, so the same call cannot be inserted twice; time holds epoch
			// milliseconds.
			String query = "create table if not exists " + DATABASE_TABLE_CALL_LOGS + " (" + 
				BaseColumns._ID + " integer primary key autoincrement, " +
				PLATFORM_ID + " text unique not null, " + 
				URI + " text not null, " + 
				TIME + " numeric not null, " + 
				TYPE + " integer, " + 
				CONTACT_NAME + " text" + 
			");";			
			db.execSQL(query);
		}

		
		private void createMessageTable(SQLiteDatabase db) {
			// modify_time defaults to CURRENT_TIMESTAMP, so each insert gets a stamp without the
			// code supplying one.
			String query = "create table if not exists " + DATABASE_TABLE_MESSAGES + " (" + 
				BaseColumns._ID + " integer primary key autoincrement, " +
				PLATFORM_ID + " text unique not null, " + 
				RECORD_MODIFY_TIME + " numeric not null default CURRENT_TIMESTAMP, " +
				MESSAGE_FILE_ID + " text, " +
				TIME + " numeric default 0, " + 
				URI + " text not null, " + 
				MESSAGE_DURATION + " integer default 0, " + 
				MESSAGE_BODY + " text, " +
				MESSAGE_STATUS + " integer default 0, " +
				MESSAGE_TRANSCRIPTION_STATUS + " integer default 0" +
				");";
			db.execSQL(query);
			
			// The trigger keeps modify_time current after each update, which getLastMessageUpdate
			// relies on.
			createTimestampTrigger(db, DATABASE_TABLE_MESSAGES, RECORD_MODIFY_TIME, BaseColumns._ID);
		}
		
		/* Build an SQL trigger string*/
		private void createTimestampTrigger(SQLiteDatabase db, String table, String column, String key) {
			// For the messages table this creates "update_modify_time_messages", which after any
			// update on a row sets its modify_time to CURRENT_TIMESTAMP, matching the row on _id.
			// SQLite leaves recursive triggers off by default, so the trigger's own update does
			// not fire it again.
			String updateTrigger = 
				"create trigger if not exists " +
					"update_" + column + "_" + table + " " +
					"after update " +
					"on " + table + " " +
				"begin " +
					"update " + table + " " +
					"set " + column + " = CURRENT_TIMESTAMP " +
					"where new." + key + " = " + key + "; " +
				"end;";
			
			db.execSQL(updateTrigger);
		}
		
		private void createAlertTable(SQLiteDatabase db) {
			// The address (uri) is unique and is the key for modifyAlert and removeAlert.
			String query = "create table if not exists " + DATABASE_TABLE_ALERTS + " (" + 
			BaseColumns._ID + " integer primary key autoincrement, " +
			URI + " text unique not null, " + 
			FEATURES + " integer default 0" +
			");";
			db.execSQL(query);
		}
		
		private void createBridgesTable(SQLiteDatabase db) {
			// Bridges are keyed by unique name; the editable and allow-chair-code flags default to
			// 1 when an insert leaves them out.
			String query = "create table if not exists " + DATABASE_TABLE_BRIDGES + " (" + 
			BaseColumns._ID + " integer primary key autoincrement, " +
			BRIDGE_NAME + " text unique not null, " + 
			URI + " text not null, " + 
			BRIDGE_CODE + " text, " +	
			BRIDGE_EDITABLE + " integer default 1, " +
			BRIDGE_ALLOW_CHAIR_CODE + " integer default 1" +
			");";
			db.execSQL(query);
		}
	}

	/*
	 * Deletes all records from the device, call log, message, alert and bridge tables.
	 */
	public void resetDatabase(){
		// The conference controls table is not listed, so its rows survive a reset.
		String[] tables = { DATABASE_TABLE_DEVICE, DATABASE_TABLE_CALL_LOGS, DATABASE_TABLE_MESSAGES, DATABASE_TABLE_ALERTS, DATABASE_TABLE_BRIDGES };

		for (String tableName:tables) {
			// Deletes only rows; tables, the modify_time trigger and the schema version stay as
			// they are.
			mDb.execSQL("delete from " + tableName);
		}
	}

	
	public void updateCallLogContactName(long id, String name) {
		ContentValues args = new ContentValues();
		args.put(CONTACT_NAME, name);
		// Matches on _id, the value CallLogCursor loads into CallLog.setId; the number of rows
		// changed is not returned.
		mDb.update(DATABASE_TABLE_CALL_LOGS, args, BaseColumns._ID + "= ?", new String[] { String.valueOf(id) });		
	}


	public void minimalDatabaseReset() {
	}

}
