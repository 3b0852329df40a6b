package com.zalbera.schema;

import com.zalbera.ZalberaException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A generic JSON object used to model an entity
 */
public class ObjectBase {
	/** Error message for parsing failures */
	private static final String DATE_PARSING_ERROR = "Could not parse %e as a date";

	/** Text returned by toString for a deleted object */
	private static final String DELETED = "DELETED";

	/** Error message including when accessing a deleted object */
	private static final String DELETED_MESSAGE = "This object has been deleted";

	private static final String UTC_TIMEZONE_ID = "UTC";

	/** Zulu time format */
	private static final String ZULU_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * SimpleDateFormat are not thread safe, so each thread gets its own instance
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {

		// Runs once per thread, on that thread's first call to get().
		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat df = new SimpleDateFormat(ZULU_DATE_FORMAT);
			// The pattern quotes 'Z' as literal text, so no zone is read from the string. Fixing
			// the formatter to UTC makes "2010-01-02T03:04:05Z" mean 03:04:05 UTC rather than
			// local time, and formatting writes UTC to match the suffix.
			df.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE_ID));
			return df;
		}

	};

	/** If the object has been deleted, no more updates should be taken */
	private boolean deleted;

	/** We take care of changes by ourselves */
	protected LinkedHashMap<String, Object> changes = new LinkedHashMap<String, Object>();

	/** The pristine object structure */
	private JSONObject original;

	/**
	 * @return The thread bound SimpleDateFormat
	 */
	public static SimpleDateFormat getDateFormatter() {
		return dateFormatter.get();
	}

	/**
	 * Starts an object, from a pre-built JSON structure
	 * @param json
	 */
	public ObjectBase(JSONObject json) {
		original = json;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected Object getValue(String key) {
		Object out;

		// Tested with containsKey rather than a null check, so a change explicitly set to null
		// hides the original value.
		if (changes.containsKey(key)) {
			out = changes.get(key);
		} else {
			out = getOriginalValue(key);
		}

		return out;
	}

	/**
	 * Digs for the original value for the provided property key
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected Object getOriginalValue(String key) {
		Object out = null;

		// The original may be null, since the constructor accepts whatever JSON it is given.
		if (original != null && original.containsKey(key)) {
			Object element = original.get(key);
			out = element;
		}

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected String getStringValue(String key) {
		String out = null;

		Object value = getValue(key);
		// The cast throws ClassCastException when the stored value is not a String, for example a
		// Number.
		if (value != null) out = (String) value;

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected Boolean getBooleanValue(String key) {
		Boolean out = null;

		Object value = getValue(key);
		if (value != null) {
			// Boolean.valueOf gives false for any text other than "true" in any case, never null.
			if (value instanceof String) out = Boolean.valueOf((String) value);
			else out = (Boolean) value;
		}

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected Number getNumberValue(String key) {
		Number out = null;

		Object value = getValue(key);
		if (value != null) {
			if (value instanceof String) {
				String s = (String) value;
				// An empty string reads as 0. Text with a dot parses to a Double ("1.5" gives
				// 1.5), other text to a Long ("42" gives 42). Malformed text throws
				// NumberFormatException.
				if (s.length() == 0) out = 0;
				else if (s.contains(".")) out = Double.parseDouble(s);
				else out = Long.parseLong(s);
			} else {
				out = (Number) value;
			}
		}

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected JSONObject getJsonObject(String key) {
		JSONObject out = null;

		Object value = getValue(key);
		if (value != null) out = (JSONObject) value;

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected JSONArray getJsonArray(String key) {
		JSONArray out = null;

		Object value = getValue(key);
		if (value != null) out = (JSONArray) value;

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected Date getDateValue(String key) {
		Date out = null;

		// Dates are held as zulu strings, the form putChange writes for Date values.
		String s = getStringValue(key);

		if (s != null) {
			try {
				out = getDateFormatter().parse(s);
			} catch (ParseException e) {
				// An unparseable date throws Error, which callers are not forced to catch.
				throw new Error(DATE_PARSING_ERROR.replace("%e", s), e);
			}
		}

		return out;
	}

	/**
	 * Digs for the value for the full property string, first in the change set,
	 * then in the original object structure
	 * @param key The property name
	 * @return The value or null if it was never set
	 */
	protected List<String> getStringArray(String key) {
		// Never returns null: an unset key or a value of another type gives an empty list. Array
		// items must be Strings or the cast throws.
		List<String> out = new LinkedList<String>();

		Object value = getValue(key);

		if (value != null && value instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) value;
			for (int i = 0; i < jsonArray.size(); i++) {
				out.add((String) jsonArray.get(i));
			}
		} else if (value != null & value instanceof String) {
			// This singleton list is immutable, unlike the LinkedList returned for arrays.
			out = Collections.singletonList((String) value);
		}

		return out;
	}

	/**
	 * Puts the value into the change array (unless the object has been deleted)
	 * @param key The full property name
	 * @param value The new value
	 * @return itself, for fluent-ish methods
	 * @throws ZalberaException if the object has been deleted
	 */
	protected ObjectBase putChange(String key, Object value) {
		// A deleted object rejects the write before anything is stored.
		checkDeleted();

		// Dates become zulu strings so getDateValue can read them back. Lists become JSONArray so
		// getStringArray recognises them and they serialise as JSON.
		Object stored = value instanceof Date
				? getDateFormatter().format((Date) value)
				: value instanceof List
					? listToJsonArray((List<?>) value)
					: value;

		// A later put for the same key replaces the value but keeps the key's first position.
		changes.put(key, stored);
		return this;
	}

	/**
	 * Puts the value directly into the original object structure, bypassing
	 * the change set
	 * @param key The full property name
	 * @param value The new value
	 * @return itself, for fluent-ish methods
	 * @throws ZalberaException if the object has been deleted
	 */
	protected ObjectBase forcePutChange(String key, String value) {
		checkDeleted();
		// Writes straight into the original, so getChanges never reports this value. Throws
		// NullPointerException when there is no original.
		original.put(key, value);
		return this;
	}

	/**
	 * Converts a List into a JsonArray. If an item is an ObjectBase instance,
	 * the JSON is taken from its change set
	 * @param list A List of raw values or ObjectBase
	 * @return A JSON of the provided List
	 */
	public static JSONArray listToJsonArray(List<?> list) {
		JSONArray out = new JSONArray();

		Iterator<?> iterator = list.iterator();
		while (iterator.hasNext()) {
			Object item = iterator.next();

			if (item instanceof ObjectBase) {
				ObjectBase base = (ObjectBase) item;
				// A nested object contributes only its pending changes, not its full state.
				out.add(base.getChanges());
			} else {
				out.add(item);
			}
		}

		return out;
	}

	/**
	 * @return A JSON representation of the pending changes on this object
	 */
	public JSONObject getChanges() {
		JSONObject out = new JSONObject();

		Iterator<String> keys = changes.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();

			Object originalValue = getOriginalValue(key);
			Object changedValue = changes.get(key);

			// Changes equal to the original value are left out. A null change is always kept, so
			// clearing a field is sent.
			if (changedValue == null || !changedValue.equals(originalValue)) {
				if (changedValue instanceof ObjectBase) {
					out.put(key, ((ObjectBase) changedValue).getChanges());
				} else {
					out.put(key, changedValue);
				}
			}
		}

		return out;
	}

	/**
	 * @return A JSON representation of the object structure without changes
	 * @throws ZalberaException if the object has been deleted
	 */
	public JSONObject getJson() {
		checkDeleted();

		// Without an original, the pending changes stand in as the JSON.
		return original != null ? original : getChanges();
	}

	/**
	 * Method called when the object has been created. The provided JSON is set
	 * as the new pristine state of the object and the per-field delta set is
	 * cleared
	 * @param obj The JSON representation, should be the original plus system
	 * properties
	 */
	protected void onCreated(JSONObject obj) {
		// The given JSON becomes the pristine state, and pending changes are dropped as already
		// applied.
		original = obj;
		changes.clear();
	}

	/**
	 * Similar to clear, with the mention that the object is deleted and will no
	 * further allow changes to be made
	 */
	protected void onDeleted() {
		// From here putChange, forcePutChange and getJson throw, and toString returns DELETED.
		deleted = true;
		changes.clear();
	}

	/**
	 * Removes all the values from the original object structure
	 */
	protected void onClear() {
		// Empties the same JSONObject instance, so callers holding the result of getJson see it
		// emptied too.
		original.clear();
	}

	/**
	 * Method called when we have received a set of updates from the server, the
	 * delta set is then cleared
	 * @param obj The changes received
	 */
	protected void onChanged(JSONObject obj) {
		Iterator<Map.Entry<String, JSONObject>> entries = obj.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, JSONObject> entry = entries.next();
			// Each key is replaced whole, whatever its value type. Keys absent from obj keep their
			// current values.
			original.remove(entry.getKey());
			original.put(entry.getKey(), entry.getValue());
		}
		// All pending changes are dropped, including those for keys not present in obj.
		changes.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return deleted ? DELETED : (original != null ? original : getChanges()).toJSONString();
	}

	/**
	 * Checks whether the object has been deleted or not
	 * @throws ZalberaException if the object has been deleted
	 */
	private void checkDeleted() {
		if (deleted) throw new ZalberaException(DELETED_MESSAGE);
	}
}
