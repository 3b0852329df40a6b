/*
 * Builds one list row per item in the array given to the constructor, showing that item's label
 * and image. Each row's view tag is set to the item's id.
 */
package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.view.MoreActivity;

public class ImageListAdapter extends BaseAdapter {
	private Context mContext;
	private MoreActivity.MoreListItem[] mResult;
	/**
	 * This field is static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;

	public ImageListAdapter(Context context, MoreActivity.MoreListItem[] finalResult) {
		mContext = context;
		mResult = finalResult;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return mResult.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself, not the array element.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call: convertView is ignored and the holder is not kept
		// on the row.
		Holder mHolder = new Holder();

		View rowView;

		rowView = inflater.inflate(R.layout.more_list_item, null);

		mHolder.mTextView = (TextView) rowView.findViewById(R.id.more_item_text);

		mHolder.mImageView = (ImageView) rowView
				.findViewById(R.id.more_item_image);

		mHolder.mTextView.setText(mResult[position].getLabel());
		mHolder.mImageView.setImageResource(mResult[position].getImage());
		// The tag holds the item's id rather than its position.
		rowView.setTag(mResult[position].getId());
		return rowView;
	}

	private class Holder {
		TextView mTextView;
		ImageView mImageView;
	}

}
