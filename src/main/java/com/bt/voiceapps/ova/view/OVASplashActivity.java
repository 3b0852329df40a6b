/*
 * Decides which screen the app opens with, then opens it. onCreate sets up tracking, a preference
 * and the application reference. Each onStart builds and runs a new background task whose
 * doInBackground checks connectivity, login state, setup and activation preferences and OVA3
 * device validation, and returns one OvaFirstScreen value. onPostExecute turns that value into an
 * activity launch, a connectivity dialog, or one of two managed dialogs built in onCreateDialog.
 * onStop cancels the task held in the shared field, so it depends on onStart having stored one.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.adobe.mobile.Config;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.core.view.SplashActivity;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.service.OVAAlarmScheduler;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.util.BespokeCompanyValues;
import com.bt.voiceapps.ova.util.DeviceIdUtil;
import com.bt.voiceapps.ova.util.OVA3UserValidator;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.view.ova3.OVA3ActivateAccountActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class OVASplashActivity extends SplashActivity {

	/**
	 * 15 × 60 × 1000 = 900000; it is used only as the repeat interval for the refresh alarm in the
	 * POST_LOGIN branch.
	 */
	private static final int ALARM_REFRESH_INTERVAL_MILLIS = 900000;// 15
																	// minutes

	private static final int DIALOG_SIM_NOT_VALID = 10001;
	/**
	 * These ids link the showDialog calls in onPostExecute to the matching cases in
	 * onCreateDialog; any other id goes to the superclass.
	 */
	private static final int DIALOG_MAC_NOT_VALID = 10002;

	/**
	 * Set in onCreate and read from the background task; the activity lifecycle runs onCreate
	 * before onStart, so it is never null there.
	 */
	private VoiceApplication mApp;

	/**
	 * Replaced on every onStart, because an AsyncTask instance can be executed only once.
	 */
	private AsyncTask<Void, Void, OvaFirstScreen> task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the context for tracking within Adobe Tracking
		Config.setContext(this.getApplicationContext());

		// Written on every creation, before any check runs.
		Preferences.setBooleanPreference(this, "pref_ova", true);

		// This activity has no layout.
		mApp = (VoiceApplication) getApplication();
		OmnitureUtils.track(this, OmnitureTags.Tags.OMGeneralAppFreshOpen, true);
	}

	
	@Override
	protected void onStart() {
		
		// doInBackground runs off the UI thread and only returns a value; all screen changes
		// happen in onPostExecute on the UI thread.
		task = new AsyncTask<Void, Void, OvaFirstScreen>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected OvaFirstScreen doInBackground(Void... params) {
				
				// Add a bit more delay so that splash screen is seen
				SystemClock.sleep(300);
				
				// Left unassigned here; every branch below assigns it exactly once.
				OvaFirstScreen nextScreen;
				final Resources res = OVASplashActivity.this.getApplicationContext().getResources();
				// First check network connectivity and internet access
				if (res.getBoolean(R.bool.perform_registered_wifi_check)
						&& (!NetworkUtil.is3GNetworkAvailable(OVASplashActivity.this)
								&& !NetworkUtil.isWifiNetworkAvailable(OVASplashActivity.this) || !NetworkUtil
								.hasConnectionToInternet(OVASplashActivity.this))) {

					// Reached only when perform_registered_wifi_check is true and either neither
					// mobile nor Wi-Fi is up, or there is no internet connection. && binds tighter
					// than ||, so Wi-Fi up but no internet still lands here. With the flag false,
					// no network test is made.
					nextScreen = OvaFirstScreen.NO_CONNECTIVITY_OR_UNAUTHENTICATED_WIFI;

				} else {

					// All three checks must pass; otherwise the user goes to LOGIN.
					if (mApp.hasLoggedIn() && mApp.getPlatform() != null && mApp.getPlatform().getUser() != null) {

						// Next go get the defaults for this company.
						if (mApp.getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME) != null
								&& !mApp.getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME).equals("")) {
							// The name is stored first, then read back from preferences for the
							// server lookup of company defaults.
							Preferences.setStringPreference(OVASplashActivity.this, "pref_company_name", mApp.getPlatform()
									.getStringSetting(VoicePlatformSetting.CUSTOMER_NAME));
							BespokeCompanyValues.getDefaultsFromServer(mApp, Preferences.getStringPreference(
									getApplicationContext(), "pref_company_name", ""));
						}

						final String supportEmailAddress = mApp.getPlatform().getStringSetting(
								VoicePlatformSetting.SUPPORT_EMAIL_ADDRESS);
						// Only a non-empty address is written, so any previously stored value is
						// kept otherwise.
						if (supportEmailAddress != null && !supportEmailAddress.equals("")) {
							Preferences.setStringPreference(OVASplashActivity.this,
									"pref_support_email_address", supportEmailAddress);
						}
						
						User mUser = mApp.getPlatform().getUser();

						// Check if we're in the middle of activating OVA3
						if (mUser != null && mUser.hasFeature(User.Feature.OVA3) && 
								OVAPreferences.getBooleanPreference(OVASplashActivity.this, "pref_in_ova3_activation", false)) {
								// A pending OVA3 activation is checked before setup state, so it
								// wins even if setup is unfinished.
								nextScreen = OvaFirstScreen.OVA3_ACTIVATION;						
						} else {
							// Check if we are in the middle of initial setup.
							if (OVAPreferences.getBooleanPreference(OVASplashActivity.this, 
									"pref_in_setup", true) &&
									!mUser.hasFeature(User.Feature.FIRST_TIME_SETUP_COMPLETE)) {

								// pref_in_setup defaults to true, so setup is shown unless the
								// preference was set false or the user has
								// FIRST_TIME_SETUP_COMPLETE.
								nextScreen = OvaFirstScreen.FIRST_TIME_SETUP;
							} else {
								// Make sure the dialing defaults file exists.
								try {
									// Opening and closing the file only tests that it exists; only
									// FileNotFoundException triggers the copy, and an IOException
									// from close is ignored.
									final FileInputStream istr = openFileInput("default.json");
									istr.close();
								} catch (FileNotFoundException e) {
									OVALoginActivity.copyDialingDefaults(OVASplashActivity.this);
								} catch (IOException e) {
									// ignore
								}

								// Only OVA3 users are validated against the stored device info;
								// the result picks the screen below.
								if (mUser != null && mUser.hasFeature(User.Feature.OVA3)) {
		
									// Test if we can proceed with the stored credentials
									switch (OVA3UserValidator.validate(OVASplashActivity.this, mApp.getPlatform().getDeviceInfo())) {
										case OVA3_ANDROID_ID_AND_MAC_MISMATCH:
											// Trigger the dialog shown to the user that their accounts no longer match
											nextScreen = OvaFirstScreen.MAC_NOT_VALID;
											break;
										// With no stored identifiers, the user is sent to
										// activation instead of an error dialog.
										case OVA3_ANDROID_ID_AND_MAC_NOT_STORED:
											nextScreen = OvaFirstScreen.OVA3_ACTIVATION;
											break;
										case SIM_MISMATCH:

											// Trigger the dialog shown to the user that their accounts no longer match
											nextScreen = OvaFirstScreen.SIM_NOT_VALID;

											break;
										// There is no break, so after the device id is stored and
										// applied, execution falls into default and the result is
										// POST_LOGIN.
										case OK_UPDATE_DEVICEID:

											// Don't need to check this again, so store into Preferences
											DeviceIdUtil.storeToPreferences(OVASplashActivity.this);

											// Also, properties should be set into VoicePlatform
											mApp.getPlatform().modifyDeviceInfo(
													DeviceIdUtil.makeFromPreferences(OVASplashActivity.this));
												
										default:
											nextScreen = OvaFirstScreen.POST_LOGIN;
											break;
									}
								} else {
									// Non-OVA3 users proceed
									nextScreen = OvaFirstScreen.POST_LOGIN;
								}
							}
						}
					} else {
						nextScreen = OvaFirstScreen.LOGIN;
					}
				}
				return nextScreen;
				
			}

	        @Override
	        protected void onPostExecute(OvaFirstScreen nextScreen) {

	        	// Runs on the UI thread, and only if the task was not cancelled by onStop.
	        	switch(nextScreen) {
					case FIRST_TIME_SETUP:
						OVAPreferences.setSetupConfirmationDialogsToShow(OVASplashActivity.this, true);
		
						// The splash is finished after each launch, so it does not stay on the
						// back stack.
						Intent i = new Intent(OVASplashActivity.this, AddPhoneActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
						break;
					case LOGIN:
						launchLoginActivity();
						break;
					case POST_LOGIN:
			            final OVAFeatureManager featureManager = (OVAFeatureManager) OVAFeatureManager.getFeatureManager(OVASplashActivity.this);
			            // The repeating refresh alarm is scheduled only for this screen, and only
			            // while ova3_feature is off.
			            if (! featureManager.isFeatureEnabled("ova3_feature")) {
			                // The refresh alarm is scheduled only when ova3_feature is disabled.
			                // It first fires at once and then repeats every 15 minutes.
			                OVAAlarmScheduler.scheduleRepeatingAlarm(OVASplashActivity.this,
			                        OVAAlarmScheduler.ALARM_TYPE_REFRESH,
			                        ALARM_REFRESH_INTERVAL_MILLIS,
			                        null);
			            }
						launchPostLoginActivity();
						break;
					case OVA3_ACTIVATION:
						Log.d("BTVoiceApps", "Resuming OVA3 Activation");
						Intent intent = new Intent(OVASplashActivity.this, OVA3ActivateAccountActivity.class);
						// Stored credentials and the presentation number (empty if never saved)
						// let activation resume without asking again.
						intent.putExtra("username", mApp.getUsername());
						intent.putExtra("password", mApp.getPassword());
						intent.putExtra("number", 
								OVAPreferences.getStringPreference(OVASplashActivity.this, "pref_ova3_presentation_number_to_activate", ""));
						startActivity(intent);
						finish();
						break;
					case NO_CONNECTIVITY_OR_UNAUTHENTICATED_WIFI:
						// The click handler finishes the splash from a new thread rather than from
						// the click callback.
						OVADialogUtil.create2_3_1aDialog(OVASplashActivity.this, new View.OnClickListener() {
		
							@Override
							public void onClick(View v) {
								new Thread() {
									public void run() {
										OVASplashActivity.this.finish();
									};
								}.start();
							}
		
						}, null);
						break;
					case SIM_NOT_VALID:
						// showDialog uses the activity's managed dialogs: onCreateDialog builds
						// each id the first time, and later calls reuse it.
						showDialog(DIALOG_SIM_NOT_VALID);
						break;
					case MAC_NOT_VALID:
						showDialog(DIALOG_MAC_NOT_VALID);
						break;
					default:
						launchLoginActivity();
						break;
	        	}	        	
	        }
		};		
		// The three nulls fill the Void varargs; the task is started before super.onStart runs.
		task.execute(null, null, null);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// A check still running chooses no screen for a stopped splash; onStart runs it again.
		task.cancel(false);
		super.onStop();
	}

	/**
	 * The result type of the background task; each value maps to one branch in onPostExecute.
	 */
	enum OvaFirstScreen {
		FIRST_TIME_SETUP, LOGIN, POST_LOGIN, OVA3_ACTIVATION, NO_CONNECTIVITY_OR_UNAUTHENTICATED_WIFI, SIM_NOT_VALID, MAC_NOT_VALID
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case DIALOG_SIM_NOT_VALID:
				// Not cancelable, so the only way out is OK, which opens login and then dismisses
				// the dialog.
				dialog = builder.setTitle(R.string.sim_not_valid_title)
						.setMessage(R.string.sim_not_valid_message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								launchLoginActivity();
								dialog.cancel();
							}
						}).create();
				break;
			case DIALOG_MAC_NOT_VALID:
				// Same flow as the SIM dialog, with device-specific text.
				dialog = builder.setTitle(R.string.device_not_valid_title)
						.setMessage(R.string.device_not_valid_message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								launchLoginActivity();
								dialog.cancel();
							}
						}).create();
				break;		
			default:
				// Ids not defined here are left to the superclass.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
     * Displays a no network error dialog 
     */
    private void displayNetworkError() {

    	// Built and shown at once, not as a managed dialog; OK finishes the splash from a new
    	// thread and then cancels the dialog.
    	AlertDialog.Builder b = new AlertDialog.Builder(this);
    	b.setTitle(getString(R.string.nw_no_internet_title));
    	b.setMessage(getString(R.string.nw_no_internet));
    	b.setIcon(android.R.drawable.ic_dialog_alert);
    	b.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialog, int which) { 

    			// finish the OVASplashActivity
    			new Thread() {
    				public void run() {
    					OVASplashActivity.this.finish();
    				};
    			}.start();

    			dialog.cancel();
    		} 
    	});
    	AlertDialog alert = b.create();
    	alert.show();
	
    }
}
