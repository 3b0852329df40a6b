/*
 * Feedback form in which the user picks a category from a spinner and types a message, with the
 * Next button kept disabled until both are present. Pressing Next builds a plain-text email with
 * the message, the app version, OS and device details, product type, Wi-Fi MAC and IMEI, and
 * passes it to EmailHandler. Cancel just finishes the activity.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.bt.voiceapps.core.handlers.EmailHandler;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;

public class FeedbackEmailActivity extends Activity {

	private Spinner     mSpinner;
	private EditText	mText;
	private Button 		mNextBtn;
	private Button 		mCancelBtn;
	/**
	 * Set once a real category is chosen and never cleared, so picking the prompt row again later
	 * leaves it true.
	 */
	private boolean 	mCategorySelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_form);
		
		mSpinner 	= (Spinner)  	findViewById(R.id.feedback_category);
		mText		= (EditText) 	findViewById(R.id.feedback_text);
		mNextBtn	= (Button) 		findViewById(R.id.btnNext);
		mCancelBtn	= (Button) 		findViewById(R.id.btnCancel);
		
		// The ova3_feature flag decides which category list the spinner offers.
		boolean isOVA3 						= ((OVAFeatureManager)OVAFeatureManager.getFeatureManager(FeedbackEmailActivity.this)).isFeatureEnabled("ova3_feature");
		
		ArrayAdapter<CharSequence> adapter  = ArrayAdapter.createFromResource(FeedbackEmailActivity.this, isOVA3 ? R.array.feedback_spinner_entries_ova3 : R.array.feedback_spinner_entries_ova2, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The category adapter is wrapped so the spinner starts on a prompt row rather than on a
		// real category.
		NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapter = new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, FeedbackEmailActivity.this);
		mSpinner.setAdapter(nothingSelectedSpinnerAdapter);
		
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int pos,
					long id) {
				// pos 0 is the prompt item so ignore
				if(!mNextBtn.isEnabled() && pos > 0) {
					mCategorySelected = true;
					enableNextButton();
				}
			}
		});
		
		mText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Checked again after every edit, so clearing the text disables Next again.
				enableNextButton();
			}
			
		});
		
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The body is the feedback_email_body string formatted with the message and with a line
	 * separator followed by the version. OS version, device, model and the extraInfo lines are
	 * appended after it. The subject is the selected spinner item's text, which is a real category
	 * because Next is only enabled after one is chosen.
	 */
	private void sendFeedback() {
		
		final String support 		= getString(R.string.logs_email_address);
		String version  	        = "app version=";
		final String lineSeparator 	= System.getProperty("line.separator");
		StringBuffer extraInfo    = new StringBuffer();
		
		try {
	        	PackageManager manager = FeedbackEmailActivity.this.getPackageManager();
	        	PackageInfo info = manager.getPackageInfo(FeedbackEmailActivity.this.getPackageName(), 0);
	        	version += info.versionName + " (" +  info.versionCode + ")";
			} catch (Exception e) {
	        	Log.e("BTVoiceApps", "Error getting version.");
	        }
		
		
		WifiManager wifiManager       = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo                = wifiManager.getConnectionInfo();
		TelephonyManager telManager   = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		extraInfo.append("\nProduct type:" + OVAFeatureManager.mProductIdentifier);
		extraInfo.append("\nMAC:" +  wInfo.getMacAddress());
		extraInfo.append("\nIMEI:" + telManager.getDeviceId());
		
		// an optional support address from settings becomes the recipient, the default address is then copied
		String optionalSupportEmail =  Preferences.getStringPreference(this, "pref_support_email_address", null);
		String[] toList;
		String[] ccList = null;
		if(optionalSupportEmail != null && !optionalSupportEmail.equals("")) {
			toList = new String[] { optionalSupportEmail };
			ccList = new String[] { support };
		} else {
			toList = new String[] { support };
		}

		EmailHandler.invoke(this,
							toList,
							ccList,
				    		mSpinner.getSelectedItem().toString(),
		    						getString(R.string.feedback_email_body, 
		    						mText.getText().toString(), 
		    						lineSeparator + version) + "\nOS Version:" + Build.VERSION.RELEASE +
		    									  "\nDevice:" +  Build.DEVICE + 
		    									  "\nModel:" + Build.MODEL
		    									   + extraInfo, 
		    									   null,
		    									   "text/plain");
	}
	
	/**
	 * Next needs both a chosen category and non-empty text. Enabled state, clickability and text
	 * colour are always set together, so the button's look matches its state.
	 */
	private void enableNextButton() {
		
		if(mCategorySelected && !mText.getText().toString().equals("")) {
			mNextBtn.setEnabled(true);
			mNextBtn.setClickable(true);
			mNextBtn.setTextColor( getResources().getColor(android.R.color.black));
		} else {
			mNextBtn.setEnabled(false);
			mNextBtn.setClickable(false);
			mNextBtn.setTextColor(getResources().getColor(android.R.color.secondary_text_light_nodisable));
		}
	}
}
