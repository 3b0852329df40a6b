// Stand-in for the AmazingListView library's AmazingAdapter: a sectioned adapter whose rows come from
// getAmazingView, with the section header bound on the first row of each section, and which tells
// AmazingListView how to show the pinned header for the top row.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	/** Asks for the given page of a paged list; no list here pages, so the base never calls it. */
	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		bindSectionHeader(res, position, position == 0 || getSectionForPosition(position) != getSectionForPosition(position - 1));
		return res;
	}

	/** The last row of a section pushes the pinned header up as the next section's first row reaches it. */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount()) {
			return PINNED_HEADER_GONE;
		}
		if (position + 1 < getCount() && getSectionForPosition(position + 1) != getSectionForPosition(position)) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}
}
