/*
 * Adapts an ObjectCursor to the support library's CursorAdapter. The superclass walks the wrapped
 * Cursor, and subclasses bind typed objects read from the ObjectCursor. The base class moves the
 * cursor to the row before it calls bindView, and getItem calls super.getItem to move it. Both
 * then read getObject, so they rely on it returning the row the wrapped cursor is on. swapCursor
 * replaces the wrapper and the raw cursor together.
 */
package com.bt.voiceapps.core.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ObjectAdapter<T> extends CursorAdapter {

	private int viewResId;
	private ObjectCursor<T> objectCursor;

	public ObjectAdapter(Context context, ObjectCursor<T> objectCursor, int viewResId, boolean autoRequery) {

		// A null ObjectCursor is passed to the superclass as a null Cursor.
		super(context, objectCursor != null ? objectCursor.getCursor() : null, autoRequery);
		this.objectCursor = objectCursor;
		this.viewResId = viewResId;
	}

	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the layout params of the XML root are not applied.
		return vi.inflate(viewResId, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindView(view, context, objectCursor.getObject());
	}

	public abstract void bindView(View view, Context context, T object);

	public void swapCursor(ObjectCursor<T> objectCursor) {
		this.objectCursor = objectCursor;
		swapCursor(objectCursor.getCursor());
	}

	@Override
	public T getItem(int pos) {

		// The return value is dropped. The call is made so that it moves the cursor to pos before
		// getObject reads it.
		super.getItem(pos);
		return objectCursor.getObject();
	}

}
