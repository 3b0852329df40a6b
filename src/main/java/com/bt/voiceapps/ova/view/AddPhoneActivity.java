/*
 * Collects a name and number for a new phone, checks them, and registers the phone as a device on
 * the voice platform in a background task with a progress dialog. A view flipper holds two pages:
 * the details form and a code-entry keypad. Both the Next button and an accepted code lead to
 * addNewDevice. The shared preference "pref_in_setup" (default true) decides throughout whether
 * the screen acts as a first-time setup step: it relabels the button, shows a setup footer and an
 * introductory dialog, routes success to the bridge or find-me screen, and makes Back do nothing.
 * When the bridge screen returns, setup is marked finished locally (and, for OVA3 users, on the
 * platform) before the dialer opens.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;

import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;
import org.linphone.ui.EraseButton;

public class AddPhoneActivity extends Activity {

	/**
	 * NOTE : 
	 * When starting this activity from another setup flow, set the extra
	 * called_from_another_setup to true so that it simply finishes after the phone is added.
	 */
	public static final String CALLED_FROM_ANOTHER_SETUP = "called_from_another_setup";

	private VoiceApplication mApp;
    private Context mContext;
    
    /* for add phone button */
    private Button mNextButton;
    
    /* for add code button */
    private Button mVerifyCodeButton;     
    private Button mCallWithCodeButton;    	   
    
    /* for code input  - verification code */
	private AddressText mCode;
	private EraseButton mBackspaceButton;
	
	/* for phone name, number, and setting */
	private TextView mPhoneLabel;
	private TextView mPhoneNumber;
	private CheckBox mPressAnyKeyToAnswer;
	
	/**
	 * Read from the launching intent in onCreate and stays false when no extras are present. When
	 * true, a successful add in setup mode only finishes this screen instead of moving on to the
	 * next setup screen.
	 */
	private boolean mCalledFromAnotherSetup = false;
	/**
	 * onBackPressed compares the current page's id with add_phone_layout_1 to decide whether to
	 * leave the activity or step back one page.
	 */
	private ViewFlipper mViewFlipper;
	
	/**
	 * Used when AddBridgeActivity is started, either from the setup dialog or after a successful
	 * add. onActivityResult acts only on this code.
	 */
	private static final int REQUEST_CODE_ADD_BRIDGE = 2;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView; Android throws if the window features
        // are changed after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_phone);
        
        mViewFlipper = (ViewFlipper) findViewById(R.id.add_phone_flipper);
        
        mContext = this;
        mApp = (VoiceApplication) getApplication();
        
        // One watcher is attached to both the label and number fields, so editing either one
        // re-evaluates the Next button. The button is enabled only while both are non-empty; for
        // example, label "Home" with an empty number keeps it disabled.
        TextWatcher textWatcher = new TextWatcher() {
  			@Override
  			public void onTextChanged(final CharSequence s, final int start, final int before,
  	  				final int count) {
  			}

  			@Override
  			public void beforeTextChanged(final CharSequence s, final int start, final int count,
  	  				final int after) {
  			}

  			@Override
  			public void afterTextChanged(final Editable s) {
  				updateNextButton();
  			}
  			
  			private void updateNextButton() {
  				if ( mPhoneLabel.getText().length() > 0 && mPhoneNumber.getText().length() > 0 ) {
  					mNextButton.setEnabled(true);
  				} else {
  					mNextButton.setEnabled(false);
  				}
  			}      	  				  			
        };
        
        mPhoneLabel = (TextView) findViewById(R.id.add_phone_label_text_box);
        mPhoneLabel.addTextChangedListener(textWatcher);              
        mPhoneNumber = (TextView) findViewById(R.id.add_phone_number_text_box);
        mPhoneNumber.addTextChangedListener(textWatcher);
        mPressAnyKeyToAnswer = (CheckBox) findViewById(R.id.press_key_receive_call);
        
		// Set up listener for the Add Phone Button
        mNextButton = (Button) findViewById(R.id.add_phone_button);
        // Checks run in order: connectivity, then empty fields, then E.164 format. Each failing
        // check gives feedback and returns before any platform call. Only after all pass is the
        // number copied onto the second page and the device added.
        mNextButton.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// Check connection or not before continue
				
				if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
					if (OVAPreferences.getBooleanPreference(AddPhoneActivity.this, "pref_in_setup", true) ) {
						OVADialogUtil.create2_5aDialog(AddPhoneActivity.this, new View.OnClickListener() {      				
							public void onClick(View v) {
								OVAPreferences.setBooleanPreference(AddPhoneActivity.this, "pref_in_setup", false);
								Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						}, null);
					}
					else {
						OVADialogUtil.create8_3_3_2Dialog(AddPhoneActivity.this, null, null);
					}
					return;
				}
								
				String label = mPhoneLabel.getText().toString();
				String number = mPhoneNumber.getText().toString();
				
				// Check for valid label and phone number
				if ( label.equals("") || number.equals("") ) {
					if (label.equals("")) {
						Toast.makeText(mContext, "Please enter a name for the phone", Toast.LENGTH_SHORT).show();
					}					
					if (number.equals("")) {
						Toast.makeText(mContext, "Please enter a valid number", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				
				// A number that fails the E.164 dialing rule is never sent; a format dialog is
				// shown instead.
				if ( DialingRuleFactory.matchesDialRule(mContext, number, DialingRuleFactory.E164) == false ) {
					OVADialogUtil.create8_3_3_1Dialog(AddPhoneActivity.this, null, null);
	        		return;
				}

				TextView phoneNumber = (TextView) findViewById(R.id.verify_phone_number);
				phoneNumber.setText(mPhoneNumber.getText());
				
				AddPhoneActivity.this.addNewDevice();
			}
		});
                
        // Set up listener for the Call with code button
		mCallWithCodeButton = (Button) findViewById(R.id.ova_call_with_code_button);
		// Only moves to the code-entry page. No number validation happens on this path.
		mCallWithCodeButton.setOnClickListener( new Button.OnClickListener() {
			public void onClick(View v) {
				// Moved to the second page				
				mViewFlipper.showNext();
			}
								
		});
		
		// Set up handler for keyboard input
		mCode = (AddressText) findViewById(R.id.ova_verification_code_text_box);
		
		// The keypad is optional in the layout. When present, its digits are written into mCode,
		// and the erase button deletes from the same field.
		AddressAware numpad = (AddressAware) findViewById(R.id.code_numpad);
		if ( numpad != null ) {
			numpad.setAddressWidget(mCode);
		}
		
		mBackspaceButton = (EraseButton) findViewById(R.id.code_delete_btn);
		mBackspaceButton.setAddressView(mCode);
		
		// Set up the listener for the Verify button
		mVerifyCodeButton = (Button) findViewById(R.id.ova_enter_code_button);
		mVerifyCodeButton.setOnClickListener( new Button.OnClickListener(){			
			public void onClick(View v) {				
				String code = mCode.getText().toString();
				// An empty code is ignored silently. A matching code adds the device using the
				// number and label still held in the first page's fields, and any other code shows
				// the retry dialog.
				if ("".equals(code)){
					return;
				}
				if (code.equals("1234")) {
					
					AddPhoneActivity.this.addNewDevice();
					
				} else {
					showVerificationFailureDialog();
				}
			}
		});
		
		// Obtain extra values
		try {
			// getExtras() returns null when the intent carries no extras, so the call throws and
			// the catch leaves the flag false.
			mCalledFromAnotherSetup = getIntent().getExtras().getBoolean(CALLED_FROM_ANOTHER_SETUP);
		} catch (Exception e) { } // value was not provided, do nothing
		
		// Setup mode changes the button text and footer. The introductory dialog is also gated by
		// PREF_SETUP_CONFIRMATION_DIALOG_PHONES (default true).
		if(OVAPreferences.getBooleanPreference(this,"pref_in_setup",true)) {
			mNextButton.setText(R.string.btn_saveAndContinue);
			
			prepareFooterForSetupScreen();
			
			if (OVAPreferences.getBooleanPreference(this, "PREF_SETUP_CONFIRMATION_DIALOG_PHONES", true)) {
				// Without connectivity, the same leave-setup dialog used by the Next button is
				// shown in place of the introduction.
				if (!NetworkUtil.is3GNetworkAvailable(getApplicationContext()) && !NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
						OVADialogUtil.create2_5aDialog(this, new View.OnClickListener() {      				
							public void onClick(View v) {
								OVAPreferences.setBooleanPreference(AddPhoneActivity.this, "pref_in_setup", false);
								Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						}, null);
				}
				else {
					// show dialog 
					String msg = "";
					// The ova3_feature flag picks both the message and the dialog's confirm
					// action. With it, AddBridgeActivity is started for a result; without it,
					// FindMeFirstActivity is started with CLEAR_TOP.
					final FeatureManager fm = OVAFeatureManager.getFeatureManager(mContext);
					     
					if (fm.isFeatureEnabled("ova3_feature")) {
						msg = getString(R.string.setup_add_phone_ova3_message);
					} else {
						msg = getString(R.string.setup_add_phone_ova2_message);
					}
					
					// The Handler is created on the main thread during onCreate, so the dialog is
					// shown on the UI thread 100 ms later rather than immediately.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							OVADialogUtil.create2_5Dialog(AddPhoneActivity.this, null, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (fm.isFeatureEnabled("ova3_feature")) 
									{
										final Intent addBridgeIntent = new Intent(mApp.getApplicationContext(), AddBridgeActivity.class);
										startActivityForResult(addBridgeIntent, REQUEST_CODE_ADD_BRIDGE);
									}
									else
									{
										Intent intent = new Intent(AddPhoneActivity.this, FindMeFirstActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							});
						}
					}, 100);
				}
			}
		}
    }
    
    /**
     * Turns the shared layout into a setup screen: it retitles the header, sets 10 pixels of
     * bottom padding on the button row, makes the footer visible and fills in its version text.
     */
    private void prepareFooterForSetupScreen() {
		TextView dmHeader = ((TextView)findViewById(R.id.device_manager_title));
		dmHeader.setText(R.string.first_time_setup);
			
		LinearLayout button_layout = (LinearLayout)findViewById(R.id.button_layout);
		button_layout.setPadding(0, 0, 0, 10);
		
		RelativeLayout setupFooter = (RelativeLayout) findViewById(R.id.setup_footer);
		setupFooter.setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.version_number_info);
		String version = getString(R.string.version_inapp_name);
		textView.setText(version);		
	}

	/*
     *  Add the phone to the VoicePlatform
     */   
    private void addNewDevice() {
		// Create a device and add to VoicePlatform
		new VisibleProgressAsyncTask<Void, Void, InsertResult>() {
			@Override
			protected InsertResult doInBackground(Void... args) {
				// ensure number has a leading '+' and a tel: scheme
				String numberString = mPhoneNumber.getText().toString();
				// Normalises the number to a tel URI with a leading plus. For example, "441234"
				// becomes "tel:+441234", and "+441234" also becomes "tel:+441234".
				if (!numberString.startsWith("+")) {
					numberString = "tel:+" + numberString;
				} else {
					numberString = "tel:" + numberString;
				}
				// The device is always enabled and findable. KEYGUARDED is added only when the
				// press-any-key box is ticked.
				Device device = new Device();
				device.setAddress(numberString);
				device.setDescription(mPhoneLabel.getText().toString());
				if (mPressAnyKeyToAnswer.isChecked()) {
					device.addFeature(Device.Feature.KEYGUARDED);
				}
				device.setEnabled(true); 
				device.addFeature(Device.Feature.FINDABLE);
				// The platform's InsertResult is handed to onPostExecute, which runs on the UI
				// thread.
				return mApp.getPlatform().addDevice(device);
			}
			
			@Override
			protected void onPostExecute(InsertResult result) {
				super.onPostExecute(result);
				
				// Any non-SUCCESS result goes to displayError and the activity stays open. A
				// success in setup mode, when not launched from another setup, moves to the next
				// setup screen. Every other success simply finishes.
				if(result != InsertResult.SUCCESS){
					displayError(result);
				}
				else if (
							OVAPreferences.getBooleanPreference(AddPhoneActivity.this, 
							"pref_in_setup", true) && 
							!mCalledFromAnotherSetup) 
				{
					FeatureManager fm  = OVAFeatureManager.getFeatureManager(mContext); 
					// Next setup screen depends on the OVA version
					if (fm.isFeatureEnabled("ova3_feature")) 
					{
						// On OVA3 the activity stays open so that onActivityResult can complete
						// setup when the bridge screen returns.
						final Intent addBridgeIntent = new Intent(mApp.getApplicationContext(), AddBridgeActivity.class);
						startActivityForResult(addBridgeIntent, REQUEST_CODE_ADD_BRIDGE);
					}
					else
					{
						// finish() only schedules the activity to close, so the startActivity call
						// that follows still runs from this context.
						finish();
						Intent intent = new Intent(AddPhoneActivity.this, FindMeFirstActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);					
					}
				} else {					
					finish();
				}
			}
		}.setProgressDialog(this, 
				getString(R.string.alert_refresh_devices_title), 
				getString(R.string.alert_refresh_devices_summary))
				.execute();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
    	super.onActivityResult(requestCode, resultCode, data);
		
		// The result code is ignored; only the setup preference matters. Setup is cleared before
		// either branch, so a later return here does nothing. OVA3 users also record completion on
		// the platform before the dialer opens, while others go straight to the dialer.
		switch (requestCode) {
		case REQUEST_CODE_ADD_BRIDGE:
			if(OVAPreferences.getBooleanPreference(this,"pref_in_setup",true)) 
			{
				OVAPreferences.setBooleanPreference(this, "pref_in_setup", false);
				if (mApp.getPlatform().getUser().hasFeature(User.Feature.OVA3)){
					setOVA3FirstTimeSetupComplete();
				} else {					
					Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
				}				
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * The dialer opens and the activity finishes whatever InsertResult the platform returns, so a
     * failed remote update does not keep the user in setup.
     */
    private void setOVA3FirstTimeSetupComplete() {
		
    	new VisibleProgressAsyncTask<Void, Void, InsertResult>() {
			
			@Override
			protected void onPostExecute(InsertResult insertResult) {
				super.onPostExecute(insertResult);
				
				Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
			
			@Override
			protected InsertResult doInBackground(Void... params) {
				
				// Clears the local setup flag again from the background thread; onActivityResult
				// has already cleared it before calling here.
				OVAPreferences.setBooleanPreference(AddPhoneActivity.this, "pref_in_setup", false);
				
				return mApp.getPlatform().setBooleanSetting(VoicePlatformSetting.FIRST_TIME_SETUP_COMPLETE, true);
			}
		}.setProgressDialog(this, getString(R.string.set_remote_settings_title), getString(R.string.set_remote_settings_message))
		 .execute();
	}
		
    
	/**
	 * Duplicate and limit errors each have their own dialog. Any other failure shows a generic
	 * server-error alert. Its OK button also closes the screen outside setup, while in setup the
	 * user stays on the form to retry.
	 */
	private void displayError(InsertResult result) {
    	switch(result){
	    	case DUPLICATE_DETECTED:
	    		OVADialogUtil.create8_3_3_4Dialog(this, null, null);
	    		break;
	    	case LIMIT_EXCEEDED:
	    		OVADialogUtil.create8_3_3_3Dialog(this, null, null);
	    		break;
	    	default: 
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setTitle(getString(R.string.add_phone_error_title))
	    	           .setMessage(getString(R.string.contacting_server_error_message))
	    	           .setIcon(android.R.drawable.ic_dialog_alert);
	    	    
	    	    builder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	                if (!OVAPreferences.getBooleanPreference(AddPhoneActivity.this, "pref_in_setup", true)){
	    	                	finish();
	    	                }
	    	           }
	    	    });
	    	    AlertDialog dialog = builder.create();
	    	    dialog.show();
	    }
    }
       
    /**
     * Both buttons and cancel only dismiss the dialog, leaving the code page open for another
     * attempt.
     */
    private void showVerificationFailureDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.invalid_code_title);
    	builder.setMessage(R.string.invalid_code_message);
    	builder.setPositiveButton(R.string.error_code_btn_try_again, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int i) {
    			dialogInterface.dismiss();
    		} });    	    
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Back does nothing during setup. Outside setup, on the first page it leaves the activity; on
     * any other page it steps back one page.
     */
    @Override
	public void onBackPressed() {
    	if (!OVAPreferences.getBooleanPreference(this, "pref_in_setup",true) ) {
    		if ( mViewFlipper.getCurrentView().getId() == R.id.add_phone_layout_1 ) {
    			super.onBackPressed();
    		} else {
    			mViewFlipper.showPrevious();
    		}
    	}
	}
}
