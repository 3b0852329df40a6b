/*
 * Builds the More tab's list of entries and routes taps on them to screens or to common menu
 * actions, plus a separate sign-out button. getMoreListItems decides which entries appear, based
 * on the feature manager, and the adapter attaches a click listener to each row view it returns.
 * That listener dispatches on the row view's tag, compared with the same strings used as item
 * labels.
 */
package com.bt.voiceapps.ova.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.ImageListAdapter;
import com.bt.voiceapps.core.view.CommonMenuItems;
import com.bt.voiceapps.core.view.MoreActivity;
import com.bt.voiceapps.ova.zalbera.view.ConferenceActivity;
import com.bt.voiceapps.ova.service.OVAFeatureManager;

public class OVAMoreActivity extends MoreActivity {

	private VoiceApplication mApp;
	private Context mContext;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The list adapter receives the application context, not the activity.
		mApp = ((VoiceApplication) getApplication());
		mContext = mApp.getApplicationContext();

		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.more_list);
		mListView.setAdapter(new ImageListAdapter(mContext,	getMoreListItems()) {

				// A listener is set each time a row view is fetched, including recycled views, and
				// it replaces any listener set earlier.
				public View getView(int position, View convertView, ViewGroup parent) {

					View view = super.getView(position, convertView, parent);
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
							
								// The tag must be non-null; a tag matching none of these strings
								// leaves the tap with no effect.
								if (v.getTag().equals("Conference")) {

									startActivity(new Intent(OVAMoreActivity.this, ConferenceActivity.class));
								} else if (v.getTag().equals("Settings")) {

									CommonMenuItems.menuPreferencesSelected(OVAMoreActivity.this);
								} else if (v.getTag().equals("Help")) {

									CommonMenuItems.menuHelpSelected(OVAMoreActivity.this);
								} else if (v.getTag().equals("About")) {

									CommonMenuItems.menuAboutSelected(OVAMoreActivity.this);
								} else if (v.getTag().equals("Leave Us Feedback")) {

									startActivity(new Intent(OVAMoreActivity.this, FeedbackMainActivity.class));
								}  else if (v.getTag().equals("Close")) {
									CommonMenuItems.menuExitSelected(OVAMoreActivity.this);
								}
							}
						});

					return view;
					}
				});

		Button mSignoutButton = (Button) findViewById(R.id.signout_button);
		mSignoutButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Passes true to the sign-out helper, whereas the main tab's password-changed
				// dialog passes false.
				CommonMenuItems.menuSignoutSelected(OVAMoreActivity.this, true);
			}
		});
		
	}
	
	/**
	 * The Conference entry is added first only when the conference_feature flag is enabled;
	 * otherwise the list holds the same five entries, Settings through Close, in the same order.
	 */
	private MoreListItem[] getMoreListItems() {
		FeatureManager fm = OVAFeatureManager.getFeatureManager(getBaseContext());
		
		MoreListItem conference = new MoreListItem("Conference", 
				R.drawable.ic_menu_contacts);
		MoreListItem settings = new MoreListItem("Settings",
				R.drawable.ic_menu_settings);
		MoreListItem help = new MoreListItem("Help", 
				R.drawable.ic_menu_help);
		MoreListItem about = new MoreListItem("About", 
				R.drawable.ic_menu_about);
		MoreListItem feedback = new MoreListItem("Leave Us Feedback", 
				R.drawable.ic_menu_feedback);
		MoreListItem close = new MoreListItem("Close",
				R.drawable.ic_menu_close);
		
		if(fm.isFeatureEnabled("conference_feature")) {
			MoreListItem[] items = {conference,
					settings, help, about, feedback, close};
			return items;
		} else {
			MoreListItem[] items = {settings, help, about,
					feedback, close};
			return items;
		}
		
	}
}
