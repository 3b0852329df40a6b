package com.bt.voiceapps.ova.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a SpinnerAdapter and puts a prompt row at position 0, so the spinner starts with nothing
 * chosen. Position n > 0 is item n - 1 of the wrapped adapter. The prompt is not offered in the
 * drop-down list.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

	private SpinnerAdapter mAdapter;
	private int mNothingSelectedLayout;
	private LayoutInflater mInflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
		mAdapter = adapter;
		mNothingSelectedLayout = nothingSelectedLayout;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mAdapter.getCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : mAdapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : mAdapter.getItemId(position - 1);
	}

	// Views are not recycled, because the prompt row and the item rows have different layouts.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return mInflater.inflate(mNothingSelectedLayout, parent, false);
		}
		return mAdapter.getView(position - 1, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return new View(parent.getContext());
		}
		return mAdapter.getDropDownView(position - 1, null, parent);
	}
}
