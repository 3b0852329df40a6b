/*
 * Builds and shows a call history list split into date sections. Each refresh runs through a
 * Filter: on a worker thread the platform's all-calls or missed-calls cursor is read, and calls
 * are merged into one row per number, day and missed state. The rows are then sorted and given
 * section titles of today, yesterday or a numeric date, and the new model is swapped in on the UI
 * thread. A row with several calls gets a toggle that expands a list of its other call times, and
 * the adapter tracks a single expanded row by its id. As a long-click listener, it passes a
 * CustomTextView's number to ContactHandler.
 */
package com.bt.voiceapps.core.common;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.model.CallHistoryInternalDataModel;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.utils.CustomTextView;
import com.bt.voiceapps.core.utils.DateUtil;
import com.bt.voiceapps.core.view.HistoryListFacade;
import com.foound.widget.AmazingAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallHistoryAdapter extends AmazingAdapter implements CompoundButton.OnCheckedChangeListener, Filterable, View.OnLongClickListener {

	/**
	 * The model that getCount, getItem and the section methods read. It is assigned only in
	 * publishResults, so it stays empty from construction until the first filter run publishes.
	 */
	protected CallHistoryInternalDataModel mData = new CallHistoryInternalDataModel();

	/**
	 * Id of the expanded row, or -1 when no row is expanded. getAmazingView compares each row's id
	 * with it, and onCheckedChanged sets or clears it.
	 */
	long expandedHistoryCellId_ = -1;

	protected VoicePlatform mApp;
	protected Activity mActivity;

	/**
	 * Day boundaries used to title sections today and yesterday. They are refreshed each time
	 * sections are built, and by getDateString once a section for tomorrow's midnight turns up.
	 */
	private long mTomorrowMidnight = getDateMidnight(1);
	private long mTodayMidnight = getDateMidnight(0);
	private long mYesterdayMidnight = getDateMidnight(-1);

	private boolean mMissed;
	/**
	 * Read from a resource. It caps the expanded list of dates, which starts at index 1, so at
	 * most this many minus one extra dates are listed.
	 */
	private int mMaxCallCount;

	private boolean mPerformInAsync;
	private VoiceApplication vApp;

	/**
	 * refreshDataModel runs at the end, after mActivity, vApp and mApp are set, because the filter
	 * reads them on its worker thread.
	 */
	public CallHistoryAdapter(boolean performInAsync, Activity activity, boolean missed) {
		mMaxCallCount = activity.getResources().getInteger(R.integer.history_max_dates);
		mActivity = activity;
		vApp = (VoiceApplication) activity.getApplicationContext();
		mApp = vApp.getPlatform();
		mMissed = missed;
		refreshDataModel(performInAsync, missed);
	}

	/**
	 * Start of the day that lies daysOffset days from now: 0 gives today's midnight, 1 tomorrow's
	 * and -1 yesterday's.
	 */
	protected long getDateMidnight(int daysOffset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysOffset);
		return DateUtil.getStartOfDay(cal.getTimeInMillis());
	}

	public String getCallLogIdForPosition(int position) {
		HistoryListFacade item = mData.all.get(position);
		return item.getCallLogId();
	}

	/**
	 * The filter publishes its result later, so getCount keeps returning the old row count until
	 * publishResults runs.
	 */
	public void refreshDataModel(boolean performInAsync, boolean missed) {
		mMissed = missed;
		mPerformInAsync = performInAsync;
		getFilter().filter("");
	}

	private CallHistoryInternalDataModel updateListCache(CharSequence filterConstraint) {
		return updateListCache(mPerformInAsync, filterConstraint, mMissed);
	}

	/**
	 * Runs on the filter thread. The cursor is closed in the finally block whether reading
	 * succeeds or fails, and any error from close is swallowed so it cannot replace the original
	 * exception.
	 */
	private CallHistoryInternalDataModel updateListCache(boolean performInAsync, CharSequence filterConstraint, boolean missed) {
		ObjectCursor<CallLog> c = null;

		mMissed = missed;

		Map<String, HistoryListFacade> temp = new HashMap<String, HistoryListFacade>();
		CallHistoryInternalDataModel newData = new CallHistoryInternalDataModel();

		try {
			String searchString = "";

			if (filterConstraint != null) {
				searchString = filterConstraint.toString();
			}

			if (mMissed) {
				c = mApp.getMissedCallLogs(performInAsync);
			} else {
				c = mApp.getAllCallLogs(performInAsync);
			}

			if (!c.isClosed() && c.moveToFirst()) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

				do {
					CallLog cl = c.getObject();

					String text = format.format(cl.getTime());
					String key;

					// Calls are grouped per number, per day and per missed state
					if (cl.getCallType() == CallLog.Type.INCOMING)
						key = cl.getSourceURI() + "_" + text;
					else if (cl.getCallType() == CallLog.Type.MISSED)
						key = cl.getSourceURI() + "_" + text + "-missed";
					else
						key = cl.getTargetURI() + "_" + text;

					// The first call with a given key builds the row from its CallLog. Each later
					// call with that key only adds its time to that row.
					HistoryListFacade listItem = temp.get(key);

					if (listItem != null) {
						listItem.addCallDate(cl.getTime());
					} else {
						temp.put(key, new HistoryListFacade(vApp, cl));
					}

				} while (c.moveToNext());
			}
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Throwable e) {
				// DO NOTHING
			}
		}
		// HashMap order is arbitrary. createSections records the first index at which each day
		// appears, so it depends on the sort done just below.
		newData.all = new ArrayList<HistoryListFacade>(temp.values());

		if (newData.all != null) {
			Collections.sort(newData.all);
			createSections(newData);
		} else {
			newData.all = new ArrayList<HistoryListFacade>();
		}
		return newData;
	}

	/**
	 * mSectionTitles is indexed by section number, mSectionMap maps a day's midnight to its
	 * section, and mSectionPositionIndex holds each section's first row. Rows on days D1, D1, D2
	 * give titles [t1, t2], the map D1→0 and D2→1, and the positions [0, 2].
	 */
	private void createSections(CallHistoryInternalDataModel data) {
		// The boundaries are recomputed here so titles follow the current date even if midnight
		// has passed since the adapter was built.
		mTomorrowMidnight = getDateMidnight(1);
		mTodayMidnight = getDateMidnight(0);
		mYesterdayMidnight = getDateMidnight(-1);

		for (int i = 0; i < data.all.size(); i++) {
			HistoryListFacade item = data.all.get(i);

			long msgTime = item.getMostRecentDateEpoch();

			Date msgTimeMidnight = new Date(DateUtil.getStartOfDay(msgTime));

			if (!data.mSectionMap.containsKey(msgTimeMidnight)) {
				data.mSectionTitles.add(getDateString(msgTimeMidnight.getTime()));
				data.mSectionMap.put(msgTimeMidnight, data.mSectionTitles.size() - 1);
				data.mSectionPositionIndex.add(i);
				item.setListSection(data.mSectionTitles.size() - 1);
			} else {
				item.setListSection(data.mSectionMap.get(msgTimeMidnight));
			}
		}
	}

	/**
	 * Compares exact midnight values, so callers must pass a start of day from
	 * DateUtil.getStartOfDay.
	 */
	protected String getDateString(long msgTimeMidnight) {
		String sectionTitle;

		// A section dated at the cached tomorrow means the day has rolled over since the
		// boundaries were set. They are refreshed first, so that section is titled today.
		if (msgTimeMidnight == mTomorrowMidnight) {
			mTomorrowMidnight = getDateMidnight(1);
			mTodayMidnight = getDateMidnight(0);
			mYesterdayMidnight = getDateMidnight(-1);
		}

		if (msgTimeMidnight == mTodayMidnight) {
			sectionTitle = mActivity.getApplicationContext().getString(R.string.today);
		} else if (msgTimeMidnight == mYesterdayMidnight) {
			sectionTitle = mActivity.getApplicationContext().getString(R.string.yesterday);
		} else {
			sectionTitle = DateUtil.formatNumericDateOnly(mActivity.getApplicationContext(), msgTimeMidnight);
		}

		return sectionTitle;
	}

	public int getCount() {
		return mData.all.size();
	}

	public HistoryListFacade getItem(int position) {
		return mData.all.get(position);
	}

	/**
	 * The id is the list position, not the call id that getId returns and that the expand logic
	 * uses.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

		TextView lSectionTitle = (TextView) view.findViewById(R.id.lsheader);
		if (displaySectionHeader) {
			lSectionTitle.setVisibility(View.VISIBLE);
			// The row's section number indexes getSections, which is built from mSectionTitles in
			// the same order.
			lSectionTitle.setText(getSections()[mData.all.get(position).getListSection()]);
		} else {
			lSectionTitle.setVisibility(View.GONE);

		}
	}

	void setexpandedHistoryCellId(long val) {
		expandedHistoryCellId_ = val;
	}

	long getexpandedHistoryCellId() {
		return expandedHistoryCellId_;
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		final ViewHolder exHolder;
		View lView;

		// Views are recycled. Colours, visibility and listeners below are set on every bind, so
		// nothing is carried over from the row the view showed before.
		if (convertView != null) {
			lView = convertView;

		} else {
			lView = (View) mActivity.getLayoutInflater().inflate(R.layout.history_cell, parent, false);
		}

		HistoryListFacade lLog = mData.all.get(position);

		ViewHolder holder = (ViewHolder) lView.getTag();

		if (holder == null) {
			holder = new ViewHolder(lView);
			lView.setTag(holder);
		}

		setTextColour(holder, Color.BLACK);
		lView.setBackgroundColor(Color.WHITE);

		long callid = lLog.getId();

		if (getexpandedHistoryCellId() == callid) {
			holder.expandedRow.setVisibility(View.VISIBLE);
			setTextColour(holder, Color.WHITE);
			lView.setBackgroundColor(Color.LTGRAY);
		} else {
			setTextColour(holder, Color.BLACK);
			holder.expandedRow.setVisibility(View.GONE);
			lView.setBackgroundColor(Color.WHITE);
		}

		// holder.now is the time the holder was built, so a recycled view formats dates against
		// that earlier time.
		holder.lDate.setText(lLog.getFormattedDate(lLog.getMostRecentDate(), holder.now));

		List<Date> calls = lLog.getCallDates();

		if (calls.size() > 1) {

			// A final copy of the holder, so the anonymous click listener can reach it.
			exHolder = holder;

			// Make the date and surrounding areas clickable in order to expand
			// the call list
			View.OnClickListener expandListener = new View.OnClickListener() {

				public void onClick(View v) {

					exHolder.expand.performClick();

				}

			};
			holder.historySection.setOnClickListener(expandListener);

			holder.lDate.setOnClickListener(expandListener);

			// Grab # calls and fill in button text
			String callCount = Integer.toString(calls.size());

			holder.expand.setTextOn(callCount);
			holder.expand.setTextOff(callCount);

			// onCheckedChanged reads these two tags: the plain tag gives the row view and the tag
			// keyed by R.string.app_name gives the call id.
			holder.expand.setTag(lView);
			holder.expand.setTag(R.string.app_name, new Long(callid));

			// A recycled button may still have this adapter as its listener, so setChecked can
			// trigger onCheckedChanged. The tags are set just above, so such a call acts on this
			// row.
			if (getexpandedHistoryCellId() == callid) {
				holder.expand.setChecked(true);
			} else {
				holder.expand.setChecked(false);
			}

			holder.expand.setOnCheckedChangeListener(this);

			holder.expand.setVisibility(View.VISIBLE);
			holder.oneCall.setVisibility(View.GONE);

			StringBuffer s = new StringBuffer();
			// With mMaxCallCount 5 and 8 calls, indexes 1 to 4 are listed and then "..." is added.
			for (int i = 1; i < Math.min(calls.size(), mMaxCallCount); i++) {
				s.append(lLog.getFormattedDate(calls.get(i), holder.now));
				s.append('\n');
			}
			if (calls.size() > mMaxCallCount) {
				s.append("...\n");
			}
			holder.lOtherDates.setText(s);

		} else {
			holder.historySection.setOnClickListener(null);
			holder.lDate.setOnClickListener(null);
			holder.expand.setVisibility(View.GONE);
			holder.oneCall.setVisibility(View.VISIBLE);
		}

		switch (lLog.getCallType()) {
			case MISSED:
				holder.missedCall.setVisibility(View.VISIBLE);
				holder.lDirectionImageIn.setVisibility(View.GONE);
				holder.lDirectionImageOut.setVisibility(View.GONE);
				break;
			case INCOMING:
				holder.missedCall.setVisibility(View.GONE);
				holder.lDirectionImageIn.setVisibility(View.VISIBLE);
				holder.lDirectionImageOut.setVisibility(View.GONE);
				break;
			case OUTGOING:
				holder.lDirectionImageIn.setVisibility(View.GONE);
				holder.lDirectionImageOut.setVisibility(View.VISIBLE);
				holder.missedCall.setVisibility(View.GONE);
				break;
		}

		// If the name or the type is missing, only the number is shown and the second line is
		// hidden.
		if ((lLog.getDisplayName() == null) || (lLog.getType() == null)) {

			holder.lFirstLineView.setText(lLog.getContactNumber());
			holder.lFirstLineView.setTelNo(lLog.getContactNumber());
			holder.lSecondLineView.setVisibility(View.GONE);

		} else {

			holder.lFirstLineView.setText(lLog.getDisplayName());
			holder.lFirstLineView.setTelNo(lLog.getContactNumber());
			holder.lSecondLineView.setText(lLog.getType());
			holder.lSecondLineView.setVisibility(View.VISIBLE);
		}
		return lView;
	}

	/**
	 * Suppose row 7 is expanded and the user checks row 9. needRefresh becomes true, the id
	 * becomes 9, and the full redraw collapses row 7 because its id no longer matches. When a row
	 * is unchecked, the id is cleared only if that row is the expanded one.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		View item = (View) buttonView.getTag();
		View expandedRow = item.findViewById(R.id.history_expanded);
		boolean needRefresh = false;

		Long call_id = (Long) buttonView.getTag(R.string.app_name);

		if (isChecked) {

			if (getexpandedHistoryCellId() != -1 && getexpandedHistoryCellId() != call_id) {
				needRefresh = true;
			}
			setexpandedHistoryCellId(call_id);
			expandedRow.setVisibility(View.VISIBLE);
			setTextColourNoHolder(item, Color.WHITE);
			item.setBackgroundColor(Color.LTGRAY);

		} else {
			if (getexpandedHistoryCellId() == call_id) {
				setexpandedHistoryCellId(-1);
			}
			expandedRow.setVisibility(View.GONE);
			setTextColourNoHolder(item, Color.BLACK);
			item.setBackgroundColor(Color.WHITE);
		}

		if (needRefresh) {
			notifyDataSetChanged();
		}
	}

	private void setTextColour(ViewHolder holder, int colour) {
		holder.lFirstLineView.setTextColor(colour);
		holder.lSecondLineView.setTextColor(colour);
		holder.lDate.setTextColor(colour);

	}

	/**
	 * Only the row view is at hand here, not its holder, so the three text views are looked up by
	 * id.
	 */
	private void setTextColourNoHolder(View v, int colour) {
		TextView lFirstLineView = (TextView) v.findViewById(R.id.history_cell_first_line);
		TextView lSecondLineView = (TextView) v.findViewById(R.id.history_cell_second_line);
		TextView lDate = (TextView) v.findViewById(R.id.history_cell_date);
		lFirstLineView.setTextColor(colour);
		lSecondLineView.setTextColor(colour);
		lDate.setTextColor(colour);
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView) header;
		lSectionHeader.setText(getSections()[mData.all.get(position).getListSection()]);
	}

	@Override
	public int getPositionForSection(int section) {
		// A section past the end is clamped to the last section.
		if (section >= mData.mSectionPositionIndex.size()) {
			section = mData.mSectionPositionIndex.size() - 1;
		}

		return mData.mSectionPositionIndex.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		int section;

		if (mData.all.size() < 1) {
			section = 0;
		} else {
			// The row's day midnight is the key that createSections put into mSectionMap.
			Date msgTimeMidnight = getDateFromPosition(position);

			section = mData.mSectionMap.get(msgTimeMidnight);
		}

		return section;
	}

	public Date getDateFromPosition(int position) {

		// A position past the end is clamped to the last row.
		if (position >= mData.all.size()) {
			position = mData.all.size() - 1;
		}

		long msgTime = mData.all.get(position).getMostRecentDateEpoch();

		Date msgTimeMidnight = new Date(DateUtil.getStartOfDay(msgTime));
		return msgTimeMidnight;
	}

	@Override
	public String[] getSections() {
		// Builds a new array on each call, from the titles in section order.
		return mData.mSectionTitles.toArray(new String[0]);
	}

	/**
	 * Holds the row's child views so that a recycled view does not repeat its findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		TextView lOtherDates;
		TextView lSecondLineView;
		TextView lDate;
		CustomTextView lFirstLineView;
		String appName;
		View expandedRow;
		View historySection;
		final ToggleButton expand;
		ImageView oneCall;
		ImageView lDirectionImageIn;
		ImageView lDirectionImageOut;
		ImageView missedCall;
		Date now;

		public ViewHolder(View lView) {
			this.lFirstLineView = (CustomTextView) lView.findViewById(R.id.history_cell_first_line);
			this.lSecondLineView = (TextView) lView.findViewById(R.id.history_cell_second_line);
			this.lDate = (TextView) lView.findViewById(R.id.history_cell_date);
			this.lDirectionImageIn = (ImageView) lView.findViewById(R.id.history_cell_icon_in);
			this.lDirectionImageOut = (ImageView) lView.findViewById(R.id.history_cell_icon_out);
			this.missedCall = (ImageView) lView.findViewById(R.id.history_cell_icon_missed);
			this.expandedRow = lView.findViewById(R.id.history_expanded);
			this.historySection = lView.findViewById(R.id.history_section);
			this.expand = (ToggleButton) lView.findViewById(R.id.history_expand_button);
			this.oneCall = (ImageView) lView.findViewById(R.id.history_no_expand);
			this.now = new Date(); // fetch 'now' time only once per view.
			this.lOtherDates = (TextView) lView.findViewById(R.id.history_expanded_cell_date);
		}
	};

	public boolean onLongClick(View v) {

		ContactHandler.invoke(mActivity, null, null, ((CustomTextView) v).getTelNo());
		// Returning true consumes the long click.
		return true;
	}

	private Filter mFilter;

	/**
	 * One Filter, made on the first call and reused, so requests run in order and only the latest
	 * one publishes. performFiltering builds the model on the filter's worker thread, and
	 * publishResults swaps it in on the UI thread.
	 */
	public Filter getFilter() {
		if (mFilter == null) mFilter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Log.d(Constants.TAG, "**** PERFORM FILTERING for: " + constraint);

				FilterResults results = new FilterResults();
				results.values = updateListCache(constraint);

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				Log.d(Constants.TAG, "**** PUBLISHING RESULTS for: " + constraint);

				if (results.values != null) {
					mData = (CallHistoryInternalDataModel) results.values;
				} else {
					mData = new CallHistoryInternalDataModel();
				}
				notifyDataSetChanged();
			}

		};
		return mFilter;
	}
}
