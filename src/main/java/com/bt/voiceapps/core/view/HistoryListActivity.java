/*
 * Shows the recent call history in a list with a search box, an optional all/missed filter,
 * long-press actions and swipe-to-refresh. The list is backed by a CallHistoryAdapter, and each
 * reload goes through updateListView, which calls refreshDataModel with the current mMissed flag
 * and then updateLayoutItems to choose between the empty message and the list. Reloads start from
 * several places: INFORMATION_UPDATED messages from the application, the two filter buttons,
 * onResume, and the end of a pull-to-refresh. Search text is stored in a temporary preference and
 * passed to the adapter's filter. onDestroy unregisters the application observer and removes that
 * preference.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.CallHistoryAdapter;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.handlers.SmsHandler;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.CustomTextView;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;
import com.foound.widget.AmazingListView;

public class HistoryListActivity extends Activity {
	
	/**
	 * Positions in the select_long_press_items_for_recents array. The dialog's `which` index is
	 * compared against them, so they must follow that array's order.
	 */
	private static final int LONG_PRESS_CALL_POS = 0;
	private static final int LONG_PRESS_SMS_POS = 1;
	private static final int LONG_PRESS_CONTACTS = 2;
		
	/**
	 * Built in onCreate through createAdapter and reached through getAdapterFilter. Both methods
	 * are protected, so a subclass can swap in its own adapter or filter.
	 */
	protected CallHistoryAdapter mAdapter;
	protected VoiceApplication mApp;
	protected EditText mSearchValue;	
	private Handler mObserverHandler;
	
	protected Context mContext;
	protected AmazingListView lsHistory; 
	/**
	 * True while the Missed filter is selected. Only the filter buttons change it, and every
	 * refreshDataModel call reads it.
	 */
	protected boolean mMissed=false;
	
	private TextView mNoRecents;
	protected SwipeRefreshLayout swipeWrapper;
	
    
    /**
     * After each edit, stores the text in a temporary preference, or removes the key when the text
     * is "", and then filters the adapter with the same text.
     */
    private TextWatcher searchTxtWatcher = new TextWatcher() {
    	
		public void onTextChanged(CharSequence s, int start, int before, int count) {}			
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {
			if("".equals(s.toString())) {
				Preferences.removePreferences(mContext, new String[] { "preference_temp_recents_search_value" });
			} else {
				Preferences.setStringPreference(mContext, "preference_temp_recents_search_value", s.toString());
			}
	      getAdapterFilter().filter(s.toString());
	    }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		lsHistory = (AmazingListView) findViewById(R.id.lsHistory);
		mNoRecents = (TextView) findViewById(R.id.no_recent_message_body);
		mApp = (VoiceApplication) getApplication();
		// createAdapter runs while mMissed still holds its initial false, so the first data set is
		// unfiltered. mContext is assigned after this call, so createAdapter must not read it.
		mAdapter = createAdapter();
		mContext = this;
	
		setupListClickListeners();
		// List rows do not let child views take focus, so the list itself receives item and
		// long-press events.
		lsHistory.setItemsCanFocus(false);
		setupFilterButtons(this);
		
		ImageButton contextual_help = (ImageButton)findViewById(R.id.history_help_btn);
		contextual_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				showContextualHelp(v);
			}
		});
		

		// Inflated with the list as parent but not attached, so the header gets the list's layout
		// params without being added as a row.
		lsHistory.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.list_view_header, lsHistory, false));
		
		// Only INFORMATION_UPDATED triggers a reload; other messages are ignored. The handler is
		// registered with the application, so onDestroy must unregister it.
		mObserverHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == VoiceApplication.INFORMATION_UPDATED){
					updateListView();
				}
			}
		};
		// Registered only once the handler exists. The matching unregister is in onDestroy.
		mApp.registerObserver(mObserverHandler);
		// Must come before the data-set observer and onResume's reload, because updateLayoutItems
		// reads mSearchValue.
		setupSearch();
		lsHistory.setAdapter(mAdapter);
		
		// Any adapter change, including filter results, re-runs updateLayoutItems so that
		// visibility follows the current item count.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				Log.d("BTVoiceApps", "*** CURSOR CHANGED");
				updateLayoutItems();		
				super.onChanged();
			} 

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		});
		
		swipeWrapper = (SwipeRefreshLayout)findViewById(R.id.swipe_to_refresh_recents_wrapper);
		// All four refresh colours are the same colour, so the spinner shows a single colour.
		swipeWrapper.setColorScheme(R.color.darkpurple, R.color.darkpurple, R.color.darkpurple, R.color.darkpurple);		
		swipeWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				asyncRefresh();
			}		
		});	
    }
  
	/**
	 * The clear button sets the text to "". That fires the watcher, which removes the stored
	 * preference and filters with "".
	 */
	protected void setupSearch() {
		mSearchValue = (EditText)findViewById(R.id.search_value);
		mSearchValue.addTextChangedListener(searchTxtWatcher);
	
		final View searchTextClearButton = findViewById(R.id.search_clear);
		searchTextClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mSearchValue.setText("");
            }
        });
	}
	
	/**
	 * The filter group is shown only when the feature is enabled. Each button changes the
	 * empty-state text and mMissed, then reloads. When the feature is off the group is INVISIBLE,
	 * so it still takes up layout space.
	 */
	protected void setupFilterButtons(Context ctx) {
		FeatureManager fm = FeatureManager.getFeatureManager(ctx);
		if(fm.isFeatureEnabled(FeatureManager.CALL_HISTORY_FILTERING)){
			((RadioGroup)findViewById(R.id.filter_group)).setVisibility(View.VISIBLE);
			RadioButton filter_all = (RadioButton)findViewById(R.id.filter_all_btn);
			RadioButton filter_missed = (RadioButton)findViewById(R.id.filter_missed_btn);
			filter_all.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				mNoRecents.setText(R.string.no_recent_mess_body);
				mMissed=false;
				updateListView();
			}});
			filter_missed.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				mNoRecents.setText(R.string.no_recent_missed_mess_body);
				mMissed=true;
				updateListView();
			}});
		} else {
			((RadioGroup)findViewById(R.id.filter_group)).setVisibility(View.INVISIBLE);
		}
	}

	protected CallHistoryAdapter createAdapter() {
		return new CallHistoryAdapter(false, this, mMissed);
	}

	
	/**
	 * Reads the number from the pressed row's first-line view. A number equal to "anonymous" in
	 * any letter case gets no dialog. The handler returns true in both cases, so the long press is
	 * always consumed.
	 */
	protected void setupListClickListeners() {
		lsHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View v,
    				int position, long id) {
    			
    			CustomTextView lFirstLineView = (CustomTextView) v.findViewById(R.id.history_cell_first_line);
    			
    			final String phoneNumber = lFirstLineView.getTelNo();
    			
    			// No long-press options for anonymous callers.
    			if (!phoneNumber.toLowerCase().equals("anonymous")) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    			builder.setInverseBackgroundForced(true);
					builder.setTitle(R.string.select_long_press);
					builder.setItems(
						R.array.select_long_press_items_for_recents,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == LONG_PRESS_CALL_POS) {
									// Records RECENTS as the call origin before the call is
									// placed.
									OmnitureUtils.storeState("call-origin", OmnitureTags.CallOrigins.RECENTS.getValue());
									CallHandler.makeOutboundCall(HistoryListActivity.this , phoneNumber);	
								
								} else if (which == LONG_PRESS_SMS_POS) {
									SmsHandler.invoke(HistoryListActivity.this , phoneNumber);
								} else if(which==LONG_PRESS_CONTACTS){
									ContactHandler.invoke(HistoryListActivity.this, null, null,phoneNumber );	
								}
							}
						});
	    			AlertDialog dialog = builder.create();
	    			// The list view is reached after create() and before show(), so its background
	    			// is set before the dialog appears.
	    			dialog.getListView().setBackgroundColor(Color.WHITE);
	    			dialog.show();
    			}
				return true;
			}
    	});
	}

	/**
	 * Empty here; it is protected so a subclass can supply the help behaviour.
	 */
	protected void showContextualHelp(View v) {
		
	}
		
	/**
	 * With no items, shows the message and hides the list. The search bar is hidden only when the
	 * search text is empty, so a search that matches nothing keeps the box visible for editing.
	 * With items, the list and the search bar are both shown.
	 */
	@SuppressWarnings("deprecation")
	private void updateLayoutItems() {
		if (mAdapter.getCount() == 0) {
			mNoRecents.setVisibility(View.VISIBLE);
			lsHistory.setVisibility(View.GONE);

			if(mSearchValue.getText()!=null && mSearchValue.getText().length() < 1){
				findViewById(R.id.search_layout).setVisibility(View.GONE);
			}
		} else {
			mNoRecents.setVisibility(View.GONE);
			lsHistory.setVisibility(View.VISIBLE);
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		}
	}
	
	private void updateListView() {
		Log.d("BTVoiceApps", "*** Updating history list cursor");
		// Scrolls back to the top before the data is replaced.
		lsHistory.setSelectionFromTop(0, 0);
		mAdapter.refreshDataModel(false, mMissed);
		updateLayoutItems();
		lsHistory.invalidate();
		lsHistory.requestLayout();
	}

	/**
	 * The background task loads all call logs with true and closes the cursor at once, so it runs
	 * only for its side effect. onPostExecute then reloads the list on the main thread and stops
	 * the spinner.
	 */
	private void asyncRefresh(){
		Log.d("BTVoiceApps", "*** Updating history list started by user");
		lsHistory.setSelectionFromTop(0, 0);
		(new AsyncTask<Void, Void, Void>(){
			protected Void doInBackground(Void... params) {
				mApp.getPlatform().getAllCallLogs(true).close();
				return null;
			}
			protected void onPostExecute(Void result) {
				updateListView();		
				swipeWrapper.setRefreshing(false);
			};
		}).execute();
	}
	
	@Override
	protected void onDestroy() {
		mApp.unregisterObserver(mObserverHandler);
		// Removes the search value kept during the session so that it does not survive this
		// activity.
		Preferences.removePreferences(mContext, new String[] { "preference_temp_recents_search_value" });
		if(mSearchValue != null) {
			mSearchValue.removeTextChangedListener(searchTxtWatcher);
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		Log.d("BTVoiceApps", "*** ON RESUME HISTORY");
		// Reloads before super.onResume, so filter changes and new calls show on return.
		updateListView();
		if(mSearchValue!=null){
			mSearchValue.clearFocus();
		}
		super.onResume();
		// The dialog appears only when neither a 3G nor a Wi-Fi network is available.
		if (!NetworkUtil.is3GNetworkAvailable(getApplicationContext()) 
				&& !NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
			DialogUtil.create5_1_0aDialog(this, null, null);
		}
	}

	@Override
	protected void onPause() {
		Log.d("BTVoiceApps", "*** ON PAUSE HISTORY");
		super.onPause();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("BTVoiceApps", "*** HistoryListActivity.onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.recents, menu);
	    super.onCreateOptionsMenu(menu);
	    return true;
	}

	protected Filter getAdapterFilter(){
		return mAdapter.getFilter();
	}

}
