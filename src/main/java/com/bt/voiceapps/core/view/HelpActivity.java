/*
 * Shows a list of help topics, each row opening its own activity. The topics come from
 * getHelpSections, which returns an empty array here, so the list has items only when a subclass
 * overrides it. A click reads the row's HelpItem from the view tag, sends a tracking event for it,
 * adds its label to its intent under "type" and starts that intent. A logout broadcast received
 * while the screen exists clears confidential preferences and closes it.
 */
package com.bt.voiceapps.core.view;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;

public class HelpActivity extends ListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Extra key under which FaqActivity reads the name of its questions file.
	 */
	protected static final String FAQ_FILE_NAME = "faq_file_name";
	private BroadcastReceiver mLogoutReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);	
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bt.voiceapps.core.ACTION_LOGOUT");
        
        // Registered for the life of the activity and unregistered in onDestroy.
        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Preferences.removeConfidentialPrefs(context);
                finish();
            }
        };
        VoiceApplication.registerAppReceiver(this, mLogoutReceiver, intentFilter);
        
		HelpItem[] values =getHelpSections();

		getListView().setOnItemClickListener(this);
		
		ArrayAdapter<HelpItem> adapter = new HelpArrayAdapter(this, values);
	    setListAdapter(adapter);
	}

	protected HelpItem[] getHelpSections() {
		return new HelpItem[0];
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(mLogoutReceiver);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
	        int position, long id) {

		HelpItem item = (HelpItem)view.getTag();
		
		//Omniture Tagging code for Help Section 
	    // don't track if in App
	    if (item.omnitureTag != OmnitureTags.Tags.OMGeneralAppInlife) {
	    	OmnitureUtils.track(this, item.omnitureTag, true);
	    }
	    	    
	    //Start Next Activity 
	    item.intent.putExtra("type", item.label);
		startActivity(item.intent);
	    
	}

	/**
	 * Label, target intent and tracking tag for one row of the help list.
	 */
	public class HelpItem {
		String label;
		Intent intent;
		OmnitureTags.Tags omnitureTag;
		
		public HelpItem(String label, Intent intent, OmnitureTags.Tags omnitureTag) {
			super();
			this.label = label;
			this.intent = intent;
			this.omnitureTag = omnitureTag;
		}

		public String getLabel() {
			return label;
		}

		public Intent getIntent() {
			return intent;
		}
		
		public OmnitureTags.Tags getOmnitureTag() {
			return omnitureTag;
		}		
	}
	
	
	private class HelpArrayAdapter extends ArrayAdapter<HelpItem> {
		
		private final Context context;
		private final HelpItem[] values;


		public HelpArrayAdapter(Context context, HelpItem[] values) {
			super(context, R.layout.help_list_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.help_list_item, parent, false);
			
			// This tag is the item onItemClick reads back from the clicked view.
			rowView.setTag(values[position]);
			
			TextView textView = (TextView) rowView.findViewById(R.id.help_label);
			textView.setText(values[position].label);

			return rowView;
		}
	}
}
