/*
 * Models one conference participant, loaded from a database cursor or filled through setters, and
 * exposes a few display values through a Map-style get. setContactNumber keeps two forms of the
 * number: a normalized tel: URI and a display string, both falling back to the raw input.
 * Participants sort by start time through compareTo, and getStartDate renders that time through a
 * shared formatter.
 */
package com.bt.voiceapps.ova.zalbera.model;

import android.database.Cursor;
import android.util.Log;

import com.bt.voiceapps.ova.zalbera.ZalberaDBAdapter;
import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Model object for a participant in a conference
 * 
 *
 */
public class Participant extends HashMap<String, String> implements Comparable<Participant>{
	private static final long serialVersionUID = 1212128847L;
	
	/**
	 * Stays -1 unless the participant is read from a cursor.
	 */
	private long mId = -1;
	private String mLegId;
	private long mStartDate;
	private String mStatus;
	private boolean mMuted;
	private long mPhotoId = -1;
	private String mContactName;
	private String _mContactNumber; // Normalized phone number
	private String _contactNumberFormatted; // Formatted phone number
	private boolean mHost;
	
	public static final String JSON_HOST = "host";
	
	/**
	 * One formatter is shared by every instance. The pattern uses 12-hour hours with no AM/PM
	 * marker, in the default locale and time zone.
	 */
	private static final SimpleDateFormat mDisplayDateFormat = new SimpleDateFormat("MMM dd hh:mm");
	
	public static final String KEY_STATUS = "st";
	public static final String KEY_START_DATE = "sd";
	private static final String KEY_LEG_ID = "lid";

	public Participant() {
		
	}

	/**
	 * Columns are read by name, so a missing column throws. Muted and host are stored as integers,
	 * and only 1 counts as true. The target URI goes through setContactNumber, so a null value
	 * there makes this constructor throw.
	 */
	public Participant(Cursor c) {
		mId = c.getLong(c.getColumnIndexOrThrow("_id"));
		mContactName = c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_NAME));
		setContactNumber(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_TARGET_URI)));
		mMuted = c.getInt(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_MUTED)) == 1;
		mStatus = c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_STATUS));
		mLegId = c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_LEG_ID));
		mPhotoId = c.getLong(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_PHOTOID));
		mHost = c.getInt(c.getColumnIndexOrThrow(ZalberaDBAdapter.CONF_HOST)) == 1;
		Log.d("BTVoiceApps", "*** READ Participant from cursor: " + this);
	}

	public long getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(long photoId) {
		this.mPhotoId = photoId;
	}

	public long getId() {
		return mId;
	}

	public String getLegId() {
		return mLegId;
	}

	public void setLegId(String legId) {
		this.mLegId = legId;
	}

	
	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}
	
	public void setContactName(String contactName) {
		this.mContactName = contactName;
	}
	
	/**
	 * contactNumber must not be null. Input without "tel:" is stored unchanged in both fields. For
	 * tel input, the display form first drops "tel:" and any leading pluses, so tel:+441234 gives
	 * 441234. The normalized form is "tel:" plus the formatter's output, with a + added unless
	 * that output already starts with + or 0. If getNormalized throws, both defaults stay; if only
	 * getFormatted throws, the new normalized value is kept along with the stripped display form.
	 */
	public void setContactNumber(String contactNumber) {
		PhoneNumberFormatter pnf = new PhoneNumberFormatter(contactNumber);
		String normalized = contactNumber; // Will default to this
		String formatted = normalized;
		
		// Only format TEL numbers
		if(contactNumber.startsWith("tel:")) {
			// Formatted number defaults to the number without the leading tel
			formatted = contactNumber.replaceFirst("^tel:\\+*", "");
			
			try {
				// Normalized number will be prepended with + unless a shortcode
				String normalizedPart = pnf.getNormalized();
				
				if(normalizedPart.startsWith("+") || normalizedPart.startsWith("0")) {
					// We don't need to prepend a + as this is shortcode
					normalized = "tel:" + normalizedPart;
				} else {
					// Normalized number is not a shortcode so it needs the + prepending
					normalized = "tel:+" + normalizedPart;
				}

				// Obtain a formatted number
				formatted = pnf.getFormatted();
			} catch (PhoneNumberFormatException e) {
				// Can't format or normalize, don't worry, we put in default values anyway earlier
			}
		}
		
		Log.d("BTVoiceApps", "**** SETTING CONTACT NUMBER, normalized=" + normalized + ", formatted=" + formatted);
		_mContactNumber = normalized;
		_contactNumberFormatted = formatted;
	}

	@Override
	public String get(Object keyObj) {
		// The key is cast to String, so a non-String key throws ClassCastException and a null key
		// throws NullPointerException. Entries put into the underlying HashMap are never returned
		// by this method.
		String key = (String) keyObj;
		
		// Map-style access to the display values, other keys give null
		if(key.equals(KEY_START_DATE)) {
			return getStartDate();
		} else if(key.equals(KEY_LEG_ID)) {
			return mLegId;
		} else if(key.equals(KEY_STATUS)) {
			return mStatus;
		}

		return null;
	}


	public String getContactName() {
		return mContactName;
	}

	public String getContactNumber() {
		return _mContactNumber;
	}
	
	public String getContactNumberFormatted() {
		return _contactNumberFormatted;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean muted) {
		this.mMuted = muted;
	}

	public String getStartDate() {
		// mStartDate is read as epoch milliseconds; while it is 0, this shows the epoch instant in
		// the local time zone.
		return mDisplayDateFormat.format(new Date(mStartDate));
	}

	@Override
	public int compareTo(Participant another) {
		// Orders by start time, earliest first.
		return (int) (this.mStartDate - another.mStartDate);
	}

	public void setHost(boolean host) {
		this.mHost = host;
	}
	
	public boolean isHost() {
		return mHost;
	}

	@Override
	public String toString() {
		return "Participant [mId=" + mId + ", mLegId=" + mLegId + ", mStartDate=" + mStartDate + ", mStatus="
				+ mStatus + ", mMuted=" + mMuted + ", mPhotoId=" + mPhotoId + ", mContactName=" + mContactName
				+ ", _mContactNumber=" + _mContactNumber + ", mHost=" + mHost + ", _contactNumberFormatted="
				+ _contactNumberFormatted + "]";
	}
}
