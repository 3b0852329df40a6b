package com.bt.voiceapps.core.common;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a Cursor over platform rows; subclasses turn the current row into a T.
 */
public abstract class ObjectCursor<T> {

	protected Cursor mCursor;

	public ObjectCursor(Cursor cursor) {
		mCursor = cursor;
	}

	public abstract T getObject();

	public Cursor getCursor() {
		return mCursor;
	}

	public int getCount() {
		return mCursor.getCount();
	}

	public boolean moveToFirst() {
		return mCursor.moveToFirst();
	}

	public boolean moveToLast() {
		return mCursor.moveToLast();
	}

	public boolean moveToPrevious() {
		return mCursor.moveToPrevious();
	}

	public boolean moveToNext() {
		return mCursor.moveToNext();
	}

	public boolean moveToPosition(int position) {
		return mCursor.moveToPosition(position);
	}

	public boolean isClosed() {
		return mCursor.isClosed();
	}

	public void close() {
		mCursor.close();
	}

	/**
	 * Returns the row count and closes the cursor.
	 */
	public int getCountAndClose() {
		int count = mCursor.getCount();
		mCursor.close();
		return count;
	}

	/**
	 * Reads every row into a new list. The cursor is left after the last row.
	 */
	public List<T> makeList() {
		List<T> list = new ArrayList<T>();
		mCursor.moveToPosition(-1);
		while (mCursor.moveToNext()) {
			list.add(getObject());
		}
		return list;
	}
}
