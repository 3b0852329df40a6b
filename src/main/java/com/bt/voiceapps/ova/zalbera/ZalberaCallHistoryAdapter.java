/*
 * Feeds a sectioned call history list through AmazingAdapter. The data model is rebuilt on a
 * Filter worker thread and swapped into mData in publishResults, and every adapter read goes
 * through that current model. Entries are grouped into one section per day, titled Today,
 * Yesterday or a numeric date. At most one row is expanded at a time: its call id is kept in
 * expandedHistoryCellId_, getAmazingView restores it when binding, and onCheckedChanged updates it
 * from the toggle buttons. A long click on a CustomTextView opens ContactHandler with that view's
 * number.
 */
package com.bt.voiceapps.ova.zalbera;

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
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.CallHistoryInternalDataModel;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.utils.CustomTextView;
import com.bt.voiceapps.core.utils.DateUtil;
import com.bt.voiceapps.core.view.HistoryListFacade;
import com.foound.widget.AmazingAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 
 * Adapter for the call history list, grouped into date sections.
 * The layout of the cells loaded is in the file history_cell.xml
 * 
 */
public class ZalberaCallHistoryAdapter extends AmazingAdapter implements CompoundButton.OnCheckedChangeListener, Filterable, View.OnLongClickListener {
	
	/**
	 * Source of resources, the layout inflater and the application context used for section title
	 * strings.
	 */
	protected Activity mActivity;
	protected VoicePlatform mApp;

    /**
     * Read by the one-argument updateListCache during filtering, so it is set before the filter
     * starts.
     */
    private boolean mMissed;

    /**
	 * Refresh the current list model used to populate the list view.
	 * @param missed - Whether to constrain the list to missed calls only, or all calls.
	 */
	public void refreshDataModel(boolean missed) {
		
		mMissed = missed;
		// The rebuild runs asynchronously, so mData keeps the old model until publishResults swaps
		// in the new one.
		this.getFilter().filter("");
		
	}
	
	/**
	 * Replaced as a whole in publishResults and never changed in place by this adapter.
	 */
	protected CallHistoryInternalDataModel mData = new CallHistoryInternalDataModel();
	
	// Initialise with -1 for invalidation purposes
	long expandedHistoryCellId_ = -1;

	/**
	 * Holds the call id of the single expanded row, or -1 when no row is expanded.
	 */
	void setexpandedHistoryCellId(long val)
	{
		expandedHistoryCellId_ = val;
	}
	
	long getexpandedHistoryCellId()
	{
		return expandedHistoryCellId_;
	}

	public ZalberaCallHistoryAdapter(Activity activty, boolean missed){
		
		super();
		// Caps the number of lines shown in an expanded row. It is read from resources before the
		// first filter pass starts.
		mMaxCallCount = activty.getResources().getInteger(R.integer.history_max_dates);
		mActivity = activty;
		VoiceApplication application = (VoiceApplication) mActivity.getApplicationContext();
		mMissed = missed;
		
		// Starts the first asynchronous rebuild, so rows appear only after it is published.
		refreshDataModel(missed);
		
		
	}
	
	/**
	 * Refreshed each time sections are built. getDateString also refreshes all three once it meets
	 * a section dated tomorrow.
	 */
	private long mTomorrowMidnight = getDateMidnight(1);
	/**
	 * Cached midnights that getDateString compares section dates against to pick the Today and
	 * Yesterday titles.
	 */
	private long mTodayMidnight = getDateMidnight(0);
	private long mYesterdayMidnight = getDateMidnight(-1);
	
	/**
	 * Calendar.add rolls over month and year bounds, so an offset of -1 on the first day of a
	 * month gives the start of the previous month's last day.
	 */
	protected long getDateMidnight(int daysOffset)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR , daysOffset);

		return DateUtil.getStartOfDay(cal.getTimeInMillis());
	}
	

    /**
     * Indexes mData.all directly, so the position must be below getCount.
     */
    public String getCallLogIdForPosition(int position) {
        HistoryListFacade item = mData.all.get(position);
        return item.getCallLogId();
    }

	private int mMaxCallCount;
	
	private CallHistoryInternalDataModel updateListCache(CharSequence charSequence) {
	
		return updateListCache(charSequence, mMissed);
	
	}
	
	/**
	 * Builds a new model and, when its list is non-null, sorts it and splits it into sections.
	 * Otherwise it sets an empty list, so getCount and getItem never see null.
	 */
	private CallHistoryInternalDataModel updateListCache(CharSequence charSequence, boolean missed) {
	
		CallHistoryInternalDataModel newData = new CallHistoryInternalDataModel();
		
		if(newData.all != null) {
			
			// Sections are recorded at the first index where each day appears, so this order must
			// keep each day's entries next to each other.
			Collections.sort(newData.all);
			
			createSections(newData);
			
		}
		else {
		
			// Without this list, getCount would fail on a published model.
			newData.all = new ArrayList<HistoryListFacade>();
			
		}
		
		return newData;
		
	}

	/**
	 * Groups the entries into one section per day.
	 * @param data 
	 */
	private void createSections(CallHistoryInternalDataModel data) {
		
		// Recomputed on every build so the titles stay right after the day changes while the
		// adapter is alive.
		mTomorrowMidnight = getDateMidnight(1);
		mTodayMidnight = getDateMidnight(0);
		mYesterdayMidnight = getDateMidnight(-1);
		
		for (int i = 0; i < data.all.size(); i++) {
			
			HistoryListFacade item = data.all.get(i);
			
			long msgTime = item.getMostRecentDateEpoch();
			Date msgTimeMidnight = new Date(DateUtil.getStartOfDay(msgTime));
			
			
			// Example: entries dated D, D, D-1 give titles [title(D), title(D-1)], a section map
			// {D:0, D-1:1}, first positions [0, 2] and item sections 0, 0, 1.
			if (data.mSectionMap.containsKey(msgTimeMidnight) == false) {
				
				data.mSectionTitles.add(getDateString(msgTimeMidnight.getTime()));
				data.mSectionMap.put(msgTimeMidnight, data.mSectionTitles.size() - 1);
				data.mSectionPositionIndex.add(i);
				
				item.setListSection(data.mSectionTitles.size() - 1);
				
			}
			else
				item.setListSection(data.mSectionMap.get(msgTimeMidnight));
		}
		
	}

	/**
	 * @param msgTimeMidnight
	 * @return
	 */
	protected String getDateString(long msgTimeMidnight) {
		
		// A section dated exactly tomorrow makes all three cached midnights recompute before the
		// comparison below.
		if (msgTimeMidnight == mTomorrowMidnight)
		{
			mTomorrowMidnight = getDateMidnight(1);
			mTodayMidnight = getDateMidnight(0);
			mYesterdayMidnight = getDateMidnight(-1);
		}
		
		// Exact millisecond comparison against start-of-day values. Any day other than today or
		// yesterday gets DateUtil's numeric date format.
		return (msgTimeMidnight == mTodayMidnight ? mActivity.getApplicationContext().getString(R.string.today) :
			
			(msgTimeMidnight == mYesterdayMidnight ? mActivity.getApplicationContext().getString(R.string.yesterday) :
				DateUtil.formatNumericDateOnly(mActivity.getApplicationContext(), msgTimeMidnight)));
	}
	
	public int getCount() {

		
		return mData.all.size();
	}

	public HistoryListFacade getItem(int position) {
		
		
		return mData.all.get(position);
		
	}

	public long getItemId(int position) {
		
		
		// The id is the list position, not the call id that expansion uses.
		return position;
	}

	/**
	 * Left empty, so no further pages are loaded.
	 */
	@Override
	protected void onNextPageRequested(int page) {
		
	}



	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		
		TextView lSectionTitle  = (TextView) view.findViewById(R.id.lsheader);
		
		if (displaySectionHeader) {
			
			lSectionTitle.setVisibility(View.VISIBLE);
			
			// The item's stored section number indexes into the current section titles.
			lSectionTitle.setText(this.getSections()[mData.all.get(position).getListSection()]);
		} else {
			lSectionTitle.setVisibility(View.GONE);
		}
		
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		
		
		
		View lView;
		// Recycled views keep their old state, which is why every branch below sets visibility,
		// colours, backgrounds and listeners explicitly.
		if (convertView != null) {
			lView = convertView;
		} else {
			lView = mActivity.getLayoutInflater().inflate(R.layout.history_cell,
					parent, false);
		}
		
		HistoryListFacade lLog = mData.all.get(position);

		CustomTextView lFirstLineView = (CustomTextView) lView.findViewById(R.id.history_cell_first_line);

		TextView lSecondLineView = (TextView) lView.findViewById(R.id.history_cell_second_line);

		TextView lDate = (TextView) lView.findViewById(R.id.history_cell_date);

		ImageView lDirectionImageIn = (ImageView) lView.findViewById(R.id.history_cell_icon_in);
		ImageView lDirectionImageOut = (ImageView) lView.findViewById(R.id.history_cell_icon_out);
		ImageView missedCall = (ImageView) lView.findViewById(R.id.history_cell_icon_missed);
		View expandedRow = lView.findViewById(R.id.history_expanded);
		
		
		setTextColour(lView, Color.BLACK);

		lView.setBackgroundDrawable(null);

		long callid = lLog.getId();

		// 'Open' this row if previously expanded
		if (getexpandedHistoryCellId() == callid)
		{
			// Restores the expanded look because the binding state lives in
			// expandedHistoryCellId_, not in the view.
			expandedRow.setVisibility(View.VISIBLE);
			
			setTextColour(lView, Color.WHITE);

			lView.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.solid_grey_subtitle_bar));
			
		}
		else
		{
			setTextColour(lView, Color.BLACK);

			expandedRow.setVisibility(View.GONE);

			lView.setBackgroundDrawable(null);
		}
		
		final ToggleButton expand = (ToggleButton) lView.findViewById(R.id.history_expand_button);
		ImageView oneCall = (ImageView) lView.findViewById(R.id.history_no_expand);

		Date now = new Date();

		lDate.setText(lLog.getFormattedDate(lLog.getMostRecentDate(), now));

		List<Date> calls = lLog.getCallDates();

		// Only entries with more than one call get the expand toggle. A single-call entry shows
		// the no-expand icon instead.
		if(calls.size() > 1) {

			View.OnClickListener expandListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					// Taps on the section and the date are routed through the toggle, so expansion
					// always goes through onCheckedChanged.
					expand.performClick();

				}
			};

			lView.findViewById(R.id.history_section).setOnClickListener(expandListener);
			lView.findViewById(R.id.history_cell_date).setOnClickListener(expandListener);

			String callCount = Integer.toString(calls.size());
			expand.setTextOn(callCount);
			expand.setTextOff(callCount);
			// The untagged slot holds the row view and the slot keyed by R.string.app_name holds
			// the call id. onCheckedChanged reads both back.
			expand.setTag(lView);
			expand.setTag(R.string.app_name, new Long(callid));
			if (getexpandedHistoryCellId() == callid)
			{
				expand.setChecked(true);
			}
			else
			{
				expand.setChecked(false);
			}
			expand.setOnCheckedChangeListener(this);
			expand.setVisibility(View.VISIBLE);
			oneCall.setVisibility(View.GONE);
			StringBuffer s = new StringBuffer();
			// Starts at index 1, so it lists up to mMaxCallCount - 1 dates. Example: with 7 calls
			// and a cap of 5, indices 1 to 4 give four lines, and "..." follows because 7 is
			// greater than 5.
			for(int i = 1; i < Math.min(calls.size(), mMaxCallCount);  i++) {
				s.append(lLog.getFormattedDate(calls.get(i), now));
				s.append('\n');
			}
			if(calls.size() > mMaxCallCount) {
				s.append("...\n");
			}


			TextView lOtherDates = (TextView) lView.findViewById(R.id.history_expanded_cell_date);
			lOtherDates.setText(s);

		}
		else
		{
			// Clears the forwarding listeners that a recycled multi-call row may still carry.
			lView.findViewById(R.id.history_section).setOnClickListener(null);
			lView.findViewById(R.id.history_cell_date).setOnClickListener(null);
			expand.setVisibility(View.GONE);
			oneCall.setVisibility(View.VISIBLE);

		}
		
		// Call types other than these three leave the three icons as they were.
		switch (lLog.getCallType()) {
		case MISSED:
			missedCall.setVisibility(View.VISIBLE);
			lDirectionImageIn.setVisibility(View.GONE);
			lDirectionImageOut.setVisibility(View.GONE);

			break;
		case INCOMING:
			missedCall.setVisibility(View.GONE);
			lDirectionImageIn.setVisibility(View.VISIBLE);
			lDirectionImageOut.setVisibility(View.GONE);
			break;
		case OUTGOING:
			lDirectionImageIn.setVisibility(View.GONE);
			lDirectionImageOut.setVisibility(View.VISIBLE);
			missedCall.setVisibility(View.GONE);
			break;
                default:
                    break;
		}
		
		
		lFirstLineView.setText(lLog.getDisplayName());
		// The number stored here is what onLongClick passes to ContactHandler.
		lFirstLineView.setTelNo(lLog.getContactNumber());
	
		lSecondLineView.setText(lLog.getType());
		lSecondLineView.setVisibility(View.VISIBLE);

				
		return lView;
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Set only when another row was expanded. That row is still drawn expanded, so the list
		// has to be rebound to collapse it.
		boolean needRefresh = false; 

		View item = (View) buttonView.getTag();
		View expandedRow = item.findViewById(R.id.history_expanded);
		Long call_id = (Long) buttonView.getTag(R.string.app_name);
		
		if (isChecked)
		{
			// Example: row 12 is expanded and the user checks row 30. needRefresh becomes true,
			// the id becomes 30, and the rebind collapses row 12.
			if (getexpandedHistoryCellId() != -1 &&
					getexpandedHistoryCellId() != call_id)
				needRefresh = true;
			
			setexpandedHistoryCellId((call_id));
			expandedRow.setVisibility(View.VISIBLE);
			setTextColour(item, Color.WHITE);

			item.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.solid_grey_subtitle_bar));
		}
		else
		{
			// Unchecking clears the stored id only when it belongs to this row, so collapsing a
			// stale toggle leaves another expanded row alone.
			if (getexpandedHistoryCellId() == call_id)
				setexpandedHistoryCellId(-1);
			
			expandedRow.setVisibility(View.GONE);

			setTextColour(item, Color.BLACK);

			item.setBackgroundDrawable(null);
		}
		
		if (needRefresh)
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * The row must contain all three text views, because each one is recoloured together.
	 */
	private void setTextColour(View v, int colour)
	{
		TextView lFirstLineView = (TextView) v.findViewById(R.id.history_cell_first_line);
		TextView lSecondLineView = (TextView) v.findViewById(R.id.history_cell_second_line);
		TextView lDate = (TextView) v.findViewById(R.id.history_cell_date);

		lFirstLineView.setTextColor(colour);
		lSecondLineView.setTextColor(colour);
		lDate.setTextColor(colour);
	}
	

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) 
	{
        TextView lSectionHeader = (TextView)header;
        // The pinned header shows the title of the section that the given position belongs to.
        lSectionHeader.setText(this.getSections()[mData.all.get(position).getListSection()]);
	}




	@Override
	public int getPositionForSection(int section) {

		// Section numbers past the end are clamped to the last section.
		if(section >= mData.mSectionPositionIndex.size())
			section = mData.mSectionPositionIndex.size()-1;
		
		
		return mData.mSectionPositionIndex.get(section);
		
	}
	@Override
    public int getSectionForPosition(int position) {
		
		
		// Returns section 0 when the list is empty, before any map lookup.
		if(mData.all.size() < 1)
			return 0;
		
		Date msgTimeMidnight = getDateFromPosition(position);
		
		// The lookup works because the key is rebuilt with the same getStartOfDay call, and Date
		// equality compares the millisecond values.
		return mData.mSectionMap.get(msgTimeMidnight);
		
		
    }

	public Date getDateFromPosition(int position) {
		// Positions past the end are clamped to the last entry.
		if(position >= mData.all.size())
			position = mData.all.size()-1;
		
		long msgTime = mData.all.get(position).getMostRecentDateEpoch();
		Date msgTimeMidnight = new Date(DateUtil.getStartOfDay(msgTime));
		return msgTimeMidnight;
	}

	
    @Override
    public String[] getSections() 
    {
        // Builds a new array on each call from the current model's titles.
        return mData.mSectionTitles.toArray(new String[0]);
    }




	@Override
	public boolean onLongClick(View v) {
		
		
		// The view must be a CustomTextView. Returning true consumes the long click.
		ContactHandler.invoke(mActivity, null, null, ((CustomTextView) v).getTelNo());
		
		
		return true;
	}

	private Filter mFilter;

	@Override
    public Filter getFilter() {
		
		
        // One Filter is created on the first call and reused, so requests run in order and only
        // the latest one publishes. performFiltering runs on a worker thread and
        // publishResults on the UI thread. mData is replaced only in publishResults, so adapter
        // reads stay on the UI thread.
        if (mFilter == null) mFilter = new Filter() {
            


			@Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                Log.d("BTVoiceApps","**** PERFORM FILTERING for: " + charSequence);
                final FilterResults filterResults = new FilterResults();
                // The rebuild runs here on the filter's worker thread, away from mData.
                filterResults.values = updateListCache(charSequence);
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            	Log.d("BTVoiceApps","**** PUBLISHING RESULTS for: " + charSequence);
                // A null result still installs an empty model, and the list is refreshed in both
                // cases.
                if(filterResults.values != null) {
                    mData = (CallHistoryInternalDataModel) filterResults.values;
                } else {
                	mData = new CallHistoryInternalDataModel();
                }
                notifyDataSetChanged();
            }
        };
        return mFilter;
    }




}
