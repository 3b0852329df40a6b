/*
 * Runs a three-section account activation screen: welcome, PIN entry and done, with one section's
 * layout visible at a time through displaySection. From the welcome section the call button checks
 * the network, confirms the number and calls placeIVRCall, which asks the platform to begin
 * verification and, on success, shows the PIN section. The four PIN fields are chained by
 * PinWatcher and key and focus listeners, and the joined digits go to handleVerifyPin. A correct
 * PIN leads to handlePostLoginSuccess, which loads the user, configures SIP, sends device info,
 * schedules refresh alarms and shows the done section, whose Continue button leaves for
 * AddPhoneActivity or the dialer.
 */
package com.bt.voiceapps.ova.view.ova3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.common.model.VerifyResult;
import com.bt.voiceapps.core.utils.KeyboardUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.OVAErrorDialogs;
import com.bt.voiceapps.ova.service.OVAAlarmScheduler;
import com.bt.voiceapps.ova.util.DeviceIdUtil;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;
import com.bt.voiceapps.ova.view.AddPhoneActivity;
import com.bt.voiceapps.ova.view.OVAPreferences;

import org.linphone.core.Log;

public class OVA3ActivateAccountActivity extends Activity {

	/**
	 * Section ids passed to displaySection; each one makes exactly one of the three layouts
	 * visible and hides the other two.
	 */
	private static final int SECTION_WELCOME = 1;
	private static final int SECTION_VALIDATE_TRUST = 2;
	private static final int SECTION_DONE = 3;
	
	private VoiceApplication mApp;
	
	private EditText mPin1, mPin2, mPin3, mPin4;
	private Button mNextButton;
	/**
	 * Taken from the "number" extra and formatted into the welcome, PIN and done texts and the
	 * call confirmation dialog; being static, it holds the value set by the most recently created
	 * instance.
	 */
	private static String mMobilePhone;

	private String mUsername, mPassword;

	/**
	 * Keeps setupPinFields to one run, because the PIN section is shown again each time a new code
	 * call succeeds, and addTextChangedListener would otherwise stack a further PinWatcher on
	 * every field.
	 */
	private boolean mPinFieldsSetUp = false;

	
    /**
     * 1000 * 60 * 15 = 900,000 ms, so the refresh alarm repeats every 15 minutes.
     */
    private static final int ALARM_REFRESH_INTERVAL_MILLIS = 1000 * 60 * 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activate_account);
	
		// Read before displaySection(SECTION_WELCOME) below, which formats this number into the
		// welcome text.
		mMobilePhone = getIntent().getStringExtra("number");
		
        // Looked up before any section is shown, since the PIN section, its listeners and onResume
        // all use these fields.
        mPin1 = (EditText) findViewById(R.id.phone_pin_1);
        mPin2 = (EditText) findViewById(R.id.phone_pin_2);
        mPin3 = (EditText) findViewById(R.id.phone_pin_3);
        mPin4 = (EditText) findViewById(R.id.phone_pin_4);
		
		mApp = (VoiceApplication) getApplicationContext();

		mUsername = getIntent().getStringExtra("username");
		mPassword = getIntent().getStringExtra("password");
		
		displaySection(SECTION_WELCOME);
		
	    /** Bind the call button */
        Button button = (Button) findViewById(R.id.btn_call_mobile);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Two-stage check: a quick local test for Wi-Fi or mobile data here, then a
            	// reachability test that runs in an AsyncTask so it stays off the UI thread.
            	if (NetworkUtil.isWifiNetworkAvailable(OVA3ActivateAccountActivity.this) 
						|| NetworkUtil.is3GNetworkAvailable(OVA3ActivateAccountActivity.this)) {
        			new AsyncTask<Void, Void, Boolean>() {
        				@Override
        				protected Boolean doInBackground(Void... params) {
        					return NetworkUtil.hasConnectionToInternet(OVA3ActivateAccountActivity.this);
        				}
        				@Override
        				protected void onPostExecute(Boolean result) {
        					// Network present but no internet reachability gives dialog 2_0_1a,
        					// whereas no network at all gives 2_0_1b further down.
        					if (!result) {
        						// no internet connection
        						OVADialogUtil.create2_0_1aDialog(OVA3ActivateAccountActivity.this, null, null);
        					} else {
        						String formattedNbr = PhoneFormatterUtil.getFormatedPhone(mMobilePhone);
        						
								// Confirmation dialog showing the formatted number; the IVR call
								// is only placed from its click listener.
								OVADialogUtil.create2_0_2Dialog(OVA3ActivateAccountActivity.this,
										String.format(getString(R.string.dialog_2_0_2_message),formattedNbr ),
										new View.OnClickListener() {
		        							@Override
		        							public void onClick(View v) {
		        								placeIVRCall();
		        							}
		        						}, null);
        					}
        				}
        			}.execute();
            	}
                else {
                	OVADialogUtil.create2_0_1bDialog(OVA3ActivateAccountActivity.this, null, null);
                }
            }
        });

		
	}

	/**
	 * Make a call and display a progress dialog while the request is being processed
	 */
	protected void placeIVRCall() {
		
		// The progress dialog set through setProgressDialog, with its title and message, is shown
		// while beginVerification runs.
		new VisibleProgressAsyncTask<Void, Void, Boolean>() {
			
			// Captured when the task object is built, just before execute, so the delay below
			// counts from the moment the user asked for the call.
			private long startTime = System.currentTimeMillis();

			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean successful = false;
				try {
				
					try {
						
						VoiceApplication app = (VoiceApplication) getApplicationContext(); 
						
						// Any exception is logged and leaves successful false, which shows dialog
						// 2_0_1a after the task finishes.
						successful = app.getPlatform().beginVerification();
					}
					catch (Exception e) {
						Log.e("BTVoiceApps", "Could not initiate trust.", e);
					}
			
				}
				
				finally {
					
					// Slow this function down if it's run too quickly
					
					final long DELAY_MILLIS = 2 * 1000;		// two seconds
					
					// Keeps the progress dialog up for at least two seconds: a call taking 500 ms
					// sleeps another 1500 ms, while one taking 2500 ms gives a negative remainder
					// and no sleep.
					long remainingTime = DELAY_MILLIS - (System.currentTimeMillis() - startTime);
					if (remainingTime > 0) {
						SystemClock.sleep(remainingTime);
					}				
				}
				
				return successful;
			}
			

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// Only an explicit true moves on to PIN entry; false or null shows the generic
				// error dialog.
				if (result != null && result == Boolean.TRUE) {
					displaySection(SECTION_VALIDATE_TRUST);
				}
				else {
					// Dialog 2-0-1a
					OVADialogUtil.create2_0_1aDialog(OVA3ActivateAccountActivity.this, null, null);
				}
			}

			
		}.setProgressDialog(this, getString(R.string.set_remote_settings_title), getString(R.string.set_remote_settings_error_message)).execute();
		
	}


	/**
	 * Hides every layout but the chosen one, sets the shared header, then does that section's
	 * setup; it is called for welcome from onCreate, for PIN entry after each successful
	 * placeIVRCall, and for done after post-login success.
	 */
	@SuppressWarnings("deprecation")
	private void displaySection(int section) {

		findViewById(R.id.layout_welcome).setVisibility(section == SECTION_WELCOME ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_validate_pin).setVisibility(section == SECTION_VALIDATE_TRUST ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_done).setVisibility(section == SECTION_DONE ? View.VISIBLE : View.GONE);

		TextView headerTitle = ((TextView) findViewById(R.id.header_title));
		headerTitle.setText(R.string.title_setup_setting_up_account);

		if (section == SECTION_WELCOME) {
			((TextView)findViewById(R.id.welcome_para_2)).setText(String.format(getString(R.string.activate_account_para2), PhoneFormatterUtil.getFormatedPhone(mMobilePhone)));
			((TextView)findViewById(R.id.welcome_para_3)).setTextColor(Color.RED);
		} else if (section == SECTION_VALIDATE_TRUST) {
			TextView tv = (TextView) findViewById(R.id.phone_pin_text);
			tv.setText(String.format(getString(R.string.phone_pin), 
					PhoneFormatterUtil.getFormatedPhone(mMobilePhone)));
						
			// Puts the cursor in the first digit and raises the keyboard so entry can start at
			// once.
			mPin1.requestFocus();
			KeyboardUtil.showKeyboard(this, mPin1);

			// Next starts disabled; PinWatcher enables it once the joined PIN is four characters
			// long.
			mNextButton = (Button) findViewById(R.id.btn_next);
			mNextButton.setEnabled(false);
			if (mNextButton != null) {
				mNextButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only the local network test is made here; handleVerifyPin itself
							// reports platform failures through its default case.
							boolean mNetworkOn = NetworkUtil.isWifiNetworkAvailable(OVA3ActivateAccountActivity.this) 
									|| NetworkUtil.is3GNetworkAvailable(OVA3ActivateAccountActivity.this);
							if(!mNetworkOn)
								OVADialogUtil.create2_0_1bDialog(OVA3ActivateAccountActivity.this, null, null);
							else
								handleVerifyPin();
						}
				});
			}
			
			// Requests a new code: clears the fields, checks the network, tests reachability in
			// the background, then places a new IVR call, which shows this section again on
			// success.
			Button button = (Button) findViewById(R.id.btn_new_code);
		    if (button != null) {
		    		button.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				clearPINFromScreen();
		    				if (!NetworkUtil.isWifiNetworkAvailable(OVA3ActivateAccountActivity.this) 
		    						&& !NetworkUtil.is3GNetworkAvailable(OVA3ActivateAccountActivity.this)) {
		    					OVADialogUtil.create2_0_1bDialog(OVA3ActivateAccountActivity.this, null, null);
		    				} else {
		    					new AsyncTask<Void, Void, Boolean>() {
		    						@Override
		    						protected Boolean doInBackground(Void... params) {
		    							return NetworkUtil.hasConnectionToInternet(OVA3ActivateAccountActivity.this);
		    						}
		    						@Override
		    						protected void onPostExecute(Boolean result) {
		    							if (!result) {
		    								// no internet connection
		    								OVADialogUtil.create2_0_1aDialog(OVA3ActivateAccountActivity.this, null, null);
		    							} else {
		    								placeIVRCall();
		    							}
		    						}
		    					}.execute();
		    				}
		    			}
		    		});
		    	}
			// Set up here rather than in onCreate because the watchers capture mNextButton, which
			// is only assigned a few lines above.
			if (!mPinFieldsSetUp) {
				setupPinFields();
				mPinFieldsSetUp = true;
			}
		} else if (section == SECTION_DONE) {
			// No more typing is needed, so the keyboard is dismissed.
			KeyboardUtil.hideKeyboard(this, findViewById(R.id.done_subtitle));
			((TextView) findViewById(R.id.done_subtitle)).setText(String
					.format(getString(R.string.ova3_welcome_screen_subtitle), 
							PhoneFormatterUtil.getFormatedPhone(mMobilePhone)));

			Button btn_continue = (Button) findViewById(R.id.btn_continue);

			btn_continue.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
		    		// Check if I'm connected to any network
		    		if (!NetworkUtil.is3GNetworkAvailable(OVA3ActivateAccountActivity.this) 
		    				&& !NetworkUtil.isWifiNetworkAvailable(OVA3ActivateAccountActivity.this)) {
		    			// Without Wi-Fi or mobile data, the activation flags are kept and the user
		    			// stays on this screen.
		    			OVADialogUtil.create2_0_1bDialog(OVA3ActivateAccountActivity.this, null, null);
		    		} else {
						// Reset boolean to false
						OVAPreferences.setBooleanPreference(OVA3ActivateAccountActivity.this,
								"pref_in_ova3_activation", false);
						// Reset mobile phone number to activate
						OVAPreferences.setStringPreference(OVA3ActivateAccountActivity.this,
								"pref_ova3_presentation_number_to_activate", "");
						// Init intent
						Intent intent;
						// Check if needs to open AddPhoneActivity
						if (OVAPreferences.getBooleanPreference(OVA3ActivateAccountActivity.this, "pref_in_setup", true)) {
							// Reached when "pref_in_setup" is true or not yet stored, since true
							// is passed as the default.
							intent = new Intent(OVA3ActivateAccountActivity.this, AddPhoneActivity.class);
						} else {
							// Otherwise an implicit DIALER intent, restricted to this app's own
							// package.
							intent = new Intent();
							intent.setAction("com.bt.voiceapps.core.DIALER")
								.setPackage(getPackageName());
						}
						// NEW_TASK with CLEAR_TOP clears any activities above an existing instance
						// of the target, and finish() removes this screen from the back stack.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();					
		    		}
				}
			});

		}
		
	}	

	/**
	 * Chains the four fields: each PinWatcher moves focus forward, the key listeners handle back
	 * and delete with the previous field, gaining focus empties a field, and IME Next on the last
	 * field submits.
	 */
	private void setupPinFields() {
    	mPin1.addTextChangedListener(new PinWatcher(mNextButton, mPin2));
    	mPin2.addTextChangedListener(new PinWatcher(mNextButton, mPin3));
    	mPin3.addTextChangedListener(new PinWatcher(mNextButton, mPin4));
    	mPin4.addTextChangedListener(new PinWatcher(mNextButton, null));
 
    	mPin1.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handlePinKeyPressed(keyCode, event, mPin1, null, mPin2);
            }
    	});
    	
    	mPin2.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handlePinKeyPressed(keyCode, event, mPin2, mPin1, mPin3);
            }
    	});
    	
    	mPin3.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handlePinKeyPressed(keyCode, event, mPin3, mPin2, mPin4);
            }
    	});
    	
    	mPin4.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handlePinKeyPressed(keyCode, event, mPin4, mPin3, null);
            }
    	});

    	//make sure all fields are "empty" on focus, so that next PIN-pad entry will replace any existing values
    	mPin1.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPin1.setText("");
				}
			}
    	});
    	mPin2.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPin2.setText("");
				}
			}
    	});    	
    	mPin3.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPin3.setText("");
				}
			}
    	});    	
    	mPin4.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPin4.setText("");
				}
			}
    	});    	

    	// IME Next on the last digit submits when that field is non-empty; the action is consumed
    	// either way, so focus does not leave the field.
    	mPin4.setOnEditorActionListener(new OnEditorActionListener() {
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			boolean handled = false;
    			if (actionId == EditorInfo.IME_ACTION_NEXT) {
    				if (!mPin4.getText().toString().equals("")) {
    					handleVerifyPin();
    				}
    				handled = true;
    			}
    			return handled;
    		}
    	});
    	
    }	

    /**
     * On key down, Back goes to onBackPressed, which does nothing outside the welcome section, and
     * Delete either clears this field or steps back. Stepping back happens when this field is
     * already empty: with fields 1 and 2 filled and empty field 3 focused, Delete moves focus to
     * field 2, whose focus listener then clears it.
     */
    private boolean handlePinKeyPressed(int keyCode, KeyEvent event, EditText thisPinField, EditText prevPinField, EditText nextPinField) {
    	boolean handled = true;
    	
    	// only key-down events are acted on; any other action is reported as handled
    	if(event.getAction() == KeyEvent.ACTION_DOWN) {
    		
    		if(keyCode == KeyEvent.KEYCODE_BACK) {
    		
    			onBackPressed();
    		
    		}
    		else if(keyCode == KeyEvent.KEYCODE_DEL) {
    		
				// Delete - clear number for this digit
    			if (thisPinField != null && thisPinField.length() == 0 && prevPinField != null) {
    				prevPinField.requestFocus();
    			} else {
    				// Also reached on the first field, which has no previous field, so Delete
    				// there only empties it.
    				thisPinField.setText("");
    			}
    		
    		}
    		else {
    		
    			// other events we are not interested in, so ignore them
    			handled = false;
    		
    		}
    	}
    	
 
    	return handled;
    }
    
    /**
     * Emptying each field fires the watchers, which disable Next again; focus then returns to the
     * first field.
     */
    private void clearPINFromScreen() {
    	mPin1.setText("");
    	mPin2.setText("");
    	mPin3.setText("");
    	mPin4.setText("");
    	mPin1.requestFocus();
    }
    
    /**
     * Joins the four fields in order; PinWatcher enables Next whenever this string's length is 4.
     */
    private String getPin() {
    	StringBuffer sb = new StringBuffer(4);
    	
    	sb.append(mPin1.getText().toString());
    	sb.append(mPin2.getText().toString());
    	sb.append(mPin3.getText().toString());
    	sb.append(mPin4.getText().toString());
    	
    	return sb.toString();
    }
    
	/**
	 * Sends the joined PIN as params[0] to completeVerification in the background behind a
	 * "validating" progress dialog, then acts on the returned VerifyResult.
	 */
	private void handleVerifyPin() {
		new VisibleProgressAsyncTask<String, Void, VerifyResult>() {			

			@Override
			protected VerifyResult doInBackground(String... params) {
				
                return mApp.getPlatform().completeVerification(params[0]);
			}
			
			@Override
			protected void onPostExecute(VerifyResult result) {
                super.onPostExecute(result);

                switch (result) {
                case CORRECT_PIN:
                	handlePostLoginSuccess();			// do stuff required to load all data
                    break;
                // A wrong PIN shows an alert and empties the fields so the user can retype from
                // the first digit.
                case WRONG_PIN:
                    OVAErrorDialogs.createGenericOneButtonAlertDialog(OVA3ActivateAccountActivity.this,
                    		R.string.error_ivr_pin_invalid, R.string.error_ivr_pin_invalid_message).show();
					clearPINFromScreen();
                    break;
                // After too many attempts, the dialog's button dismisses it, clears the PIN and
                // places a new IVR call, which returns to the PIN section on success.
                case TOO_MANY_ATTEMPTS:
                    OVAErrorDialogs.createGenericOneButtonAlertDialog(OVA3ActivateAccountActivity.this,
                    		R.string.error_ivr_pin_invalid, 
                    		R.string.ivr_pin_attempts_max_message,
                    		R.string.alert_box_call_me_with_new_code_button, 
                    		
                    		new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									clearPINFromScreen();
									placeIVRCall();
								}
                    		}).show();
                    	break;
                // Any other result shows the generic error dialog 2_0_1a.
                default:
                	OVADialogUtil.create2_0_1aDialog(OVA3ActivateAccountActivity.this,
                		null, null);
                	
				}
			}		
			
		}.setProgressDialog(this, null, getString(R.string.validating_code_message)).execute(getPin());
		
	}
	
	/**
	 * Finishes login after a correct PIN: the background step stores user settings, configures SIP
	 * and reports the device, and only a true outcome reaches bootstrapLogin, the alarms and the
	 * done section.
	 */
	protected void handlePostLoginSuccess() {
		final VoiceApplication app = (VoiceApplication) getApplication();
		new VisibleProgressAsyncTask<Void, Void, Boolean>() {

 			@Override
			protected Boolean doInBackground(Void... params) {
				try {

	 				// Update locale from the server
					User loggedInUser = mApp.getPlatform().getUser();
					String locale = loggedInUser.getLocale();
					if (locale != null) {
						// Changes the server's hyphenated form to an underscore form, e.g. "en-GB"
						// becomes "en_GB", before storing it.
						locale = locale.replace("-", "_");
						Preferences.setStringPreference(OVA3ActivateAccountActivity.this, "pref_user_locale", locale);
					}

					Preferences.setStringPreference(OVA3ActivateAccountActivity.this, "presentationNumber",
							loggedInUser.getPresentationNumber());
					
					// Configure the SIP interface
			        mApp.configureSip(loggedInUser.getSipUsername(), loggedInUser.getSipPassword());

					// Send this device's info to the server

			        DeviceIdUtil.storeToPreferences(OVA3ActivateAccountActivity.this);
			        // The device id is stored to preferences first and then built from them; the
			        // server's answer becomes the task's result.
			        boolean outcome = mApp.getPlatform().modifyDeviceInfo(DeviceIdUtil.makeFromPreferences(OVA3ActivateAccountActivity.this));
			        return outcome;
			        
				} catch (Exception e) {
					// Any failure in the steps above yields false, which shows the login error
					// dialog and leaves the user on the PIN section.
					Log.e("BTVoiceApps", "Could not perform post-login processing.", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);				
				if (!result) {
					OVAErrorDialogs.createGenericOneButtonAlertDialog(OVA3ActivateAccountActivity.this,
							R.string.login_error_title, 
							R.string.login_error_message).show();
				} else {
					// Runs in this order on success: bootstrap login, start refresh alarms, then
					// switch to the done section.
					app.bootstrapLogin();
					refreshAndReschedule();
					displaySection(SECTION_DONE);
				}			
			}
		}.setProgressDialog(this,
				getString(R.string.zalbera_login_title),
				getString(R.string.retrieving_messages)).execute();
	}
		
	/**
	 *  Schedule the refresh alarms after login
	 */
	public void refreshAndReschedule() {
		
		Log.d("BTVoiceApps", "OVALoginActivity - Alarm Refresh");
		// Fire once straight away, then repeat at the refresh interval
		OVAAlarmScheduler.scheduleSingleAlarm(this, OVAAlarmScheduler.ALARM_TYPE_REFRESH, 0, null);
		// A single refresh with zero delay fires straight away, and this repeating one then runs
		// every ALARM_REFRESH_INTERVAL_MILLIS.
		OVAAlarmScheduler.scheduleRepeatingAlarm(this, OVAAlarmScheduler.ALARM_TYPE_REFRESH, ALARM_REFRESH_INTERVAL_MILLIS, null);
	}	
	
	/**
	 * Back is only honoured on Section 1; on the other sections it is ignored.
	 */
	@Override
	public void onBackPressed() {
		// The welcome layout being visible identifies section 1; credentials are cleared before
		// the default back handling finishes the activity, and on other sections the press is
		// swallowed.
		if (findViewById(R.id.layout_welcome).getVisibility() == View.VISIBLE) {
			// we're on section 1, so clear credentials and go back
			mApp.clearCredentials();
			super.onBackPressed();
		}
	}	
	
	/**
	 * Text watcher to advance from one text view to another as the user enters the digits
	 *
	 */
	protected class PinWatcher implements TextWatcher {

		/**
		 * Shared by all four watchers; it is mNextButton, so it must be assigned before the
		 * watchers are made.
		 */
		private Button enableButton = null;
		/**
		 * Null for the last field, which has nowhere to move focus.
		 */
		private EditText next;
		
		public PinWatcher(Button enableButton, EditText nextView) {
			
			// Note: EditText could have its own ActionListener rather than button,
			// but seems OK to enable button since it is already here
			this.enableButton = enableButton;
			this.next = nextView;
		}
			
		/**
		 * Looks only at the first character: a digit moves focus on when the next field is empty,
		 * so if field 2 already holds a digit, retyping field 1 keeps focus there.
		 */
		public void afterTextChanged(Editable s) {
			
			// TextWatcher returns every character which is changed - we only want numbers in field
			if (s.length() > 0) {
				
				// Get first character of edit field
				char numPressed = s.charAt(0);

				// Don't remove this check - people can copy / paste stuff into this field!
				if ((numPressed >= '0' && numPressed <= '9')) {				

					// If next field is blank then move focus, otherwise it was a backspace
					// which we ignore!!
					if (next != null && "".equals(next.getText().toString())) {
						next.requestFocus();
					}

				}

			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Recomputes the whole PIN on every change in any field, so deleting one digit from a full
		 * PIN disables Next again.
		 */
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
            String pin = getPin();
            if (pin.length() == 4) {
            	enableButton.setEnabled(true);
            }
            else {
            	enableButton.setEnabled(false);
            }
		}
	}

	@Override
	protected void onResume() {
		// When returning to the screen during PIN entry, focus and keyboard go back to the first
		// digit.
		if (findViewById(R.id.layout_validate_pin).getVisibility() == View.VISIBLE) {
			mPin1.requestFocus();
			KeyboardUtil.showKeyboard(this, mPin1);
		}
		super.onResume();
	}
	
	
}
