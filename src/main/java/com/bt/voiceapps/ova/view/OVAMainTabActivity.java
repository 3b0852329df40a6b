/*
 * Main tabbed screen that, on every resume, reacts to the action carried by its launch intent and
 * runs periodic housekeeping. onResume asks the locate service to check the device time and offers
 * a crash-report email when a crash flag is set. It then dispatches on the intent action: a
 * click-to-call request places an outbound call, a password-changed action shows a re-login
 * dialog, and a lost-media action picks one of several retry dialogs from network state and
 * registered devices. The triedAgain field carries state between those dialogs, so a lost-media
 * event after a retry goes straight to the GSM-only dialog. Last, a dialing-rules download alarm
 * is scheduled when the stored update time is more than a day old.
 */
package com.bt.voiceapps.ova.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.handlers.EmailHandler;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.CommonMenuItems;
import com.bt.voiceapps.core.view.MainTabActivity;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.handlers.OVACallHandlerPreprocessor;
import com.bt.voiceapps.ova.service.OVAAlarmScheduler;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.bt.voiceapps.ova.util.LocateServiceUtil;
import com.bt.voiceapps.ova.util.OVADialogUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class OVAMainTabActivity extends MainTabActivity {
	
	/**
	 * Intent actions handled in onResume; after handling, the action is replaced with an empty
	 * string so a later resume of the same intent does not repeat it.
	 */
	public static final String OFFER_CLICK_TO_CALL_OPTIONS = "com.bt.voiceapps.ova.view.c2cOptions";
	public static final String OVA_PASSWORD_CHANGED = "com.bt.voiceapps.ova.view.PASSWORD_CHANGED";
	public static final String SIP_CALL_LOST_MEDIA = "com.bt.voiceapps.ova.view.showRetryDialog";
	/**
	 * Ids passed to showDialog and turned into dialogs in onCreateDialog.
	 */
	public static final int DIALOG_DEVICE_CHANGED = 10;
	public static final int DIALOG_SIM_CHANGED = 11;
	public static final int DIALOG_SIP_PASSWORD_CHANGED = 12;
	public static final int DIALOG_SIP_CALL_LOST_MEDIA = 13;
	
	private VoiceApplication mApp;
	/**
	 * Set to true when the user picks a retry option in one of the lost-media dialogs; while it is
	 * true, the next lost-media event offers only a GSM call, and choosing that call resets it to
	 * false.
	 */
	private boolean triedAgain = false;
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000, the minimum gap between dialing-rules
	 * downloads.
	 */
	private static final long MIN_TIME_BETWEEN_LOCALE_DIALING_UPDATES_MILLIS = 
		24 * 60 * 60 * 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The application object must be a VoiceApplication, or this cast throws.
		mApp = (VoiceApplication) getApplication();
		
		// Hide the title bar and register broadcast receivers
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		mApp.registerReceivers();

		// determine if user is registered
		if (!(mApp.hasLoggedIn())) {

			// Not logged in: the splash screen is started and this activity finishes, but
			// super.onCreate below still runs.
			Intent i = new Intent(this, OVASplashActivity.class);
			startActivity(i);
			finish();
		}
		// requestFeature above must come before any content view is set, so it is called ahead of
		// this.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Adds no items and does not call the superclass, so this activity contributes no
		// options-menu entries.
		return true;
	}	
	
	
	protected void onResume() {

		// The device-time check is requested on every resume, before any intent handling.
		LocateServiceUtil.contactLocateService(this,
				LocateServiceUtil.Operation.CHECK_DEVICE_TIME);
		
		/* Calabash test flag forces the crash report dialog */
		SharedPreferences mCalabashPrefs = getApplicationContext().getSharedPreferences("sh.calaba.prefs", MODE_PRIVATE);
		
		// Show the crash report dialog if a crash log is present
		if (Preferences.getBooleanPreference(this,
				"pref_show_crash_dialog", false)&&crashLogInMemory("BTOneCrashLog.log")
				|| mCalabashPrefs.getBoolean("force_app_crash_dialog", false)) {
			
			// Because && binds tighter than ||, the test flag alone is enough to show the dialog;
			// otherwise both the preference and the crash log check must pass.
			handleCrashReportEmail();
		}

		
		Intent intent = getIntent();

		if (intent != null) {
			intent.getFlags();
			// Click-to-call request: with a number extra, an outbound call is placed with the
			// one-time ask-me flag; without one, nothing happens.
			if ((OFFER_CLICK_TO_CALL_OPTIONS.equals(intent.getAction()))) {
				
				String phoneNum = null;
				if(intent.getExtras() != null){
					
					phoneNum = intent.getExtras().getString("com.bt.voiceapps.core.PHONE_TO_CALL");
				}
				
				if(phoneNum != null){
					
					Bundle callFlags = new Bundle();
					callFlags.putBoolean("com.bt.voiceapps.ova.handlers.EXTRA_ONETIME_ASK_ME", true);
					CallHandler.makeOutboundCall(this, phoneNum, callFlags);
				}
			} else if((OVA_PASSWORD_CHANGED.equals(intent.getAction()))){
				
				// Shows the re-login dialog built under DIALOG_SIP_PASSWORD_CHANGED in
				// onCreateDialog.
				showDialog(DIALOG_SIP_PASSWORD_CHANGED);
			} else if((SIP_CALL_LOST_MEDIA.equals(intent.getAction()))&&
					intent.getExtras()!=null){
				
				final String phoneNum = intent.getExtras().getString("com.bt.voiceapps.core.PHONE_TO_CALL");
				
				
				// Only outbound calls get a retry dialog: events carrying the inbound-call extra,
				// or with no number, are skipped.
				if(!getIntent().getExtras().containsKey("com.bt.voiceapps.core.INBOUND_CALL")&&
						phoneNum!=null){	
					// A retry has already been chosen once, so only the GSM call is offered;
					// picking it clears the flag.
					if (triedAgain) {
						OVADialogUtil.create3_4cDialog(this, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// User selected to call on GSM
								triedAgain = false;
								CallHandler.makeGSMCall(getApplicationContext(), phoneNum);
				
							}
						}, null);	
					} else {
						// poorWifi is true when a Wi-Fi network is available, and it later picks
						// between the two callback dialogs.
						boolean poorWifi = NetworkUtil.isWifiNetworkAvailable(this);
										
						// Keeps only devices whose priority equals the public-device priority; a
						// non-empty result leads to the callback or IVL dialogs, an empty one to
						// the add-device dialog.
						List<Device> deviceList = mApp.getPlatform().getDevices().makeList();
						List<Device> filteredDevices = new LinkedList<Device>();
						for (Device device : deviceList) {
							if (device.priority == Device.PUBLIC_DEVICE_ORDER_PRIORITY){
								filteredDevices.add(device);
							}
						}

						// Neither mobile data nor Wi-Fi is available: only a GSM call is offered,
						// and choosing it clears triedAgain.
						if(!NetworkUtil.is3GNetworkAvailable(this) && !NetworkUtil.isWifiNetworkAvailable(this)) {
							
							OVADialogUtil.create3_2_0Dialog(this, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									triedAgain = false;
									CallHandler.makeGSMCall(OVAMainTabActivity.this, phoneNum);
									
								}
							}, null);
						} else if(filteredDevices !=null &&filteredDevices.size() >= 1) {
							
							
							// Three-way choice: IVL options when an OMA call to the tel: number is
							// possible, else the callback-or-retry dialog when Wi-Fi is available,
							// else the callback-only dialog.
							if(OVACallHandlerPreprocessor.canMakeOMACall(this, "tel:"+phoneNum)) {

								showPoorWifiIVL(phoneNum);
							} else if (poorWifi){

								showPoorWifiCallBack_3_4(phoneNum);
							} else {
								
								showPoorWifiCallBack_3_4_a(phoneNum);
							}
						} else {
						
							// No public-priority device: offer to add a callback device or to
							// retry the call.
							showPoorWifiCallBackSetup_3_4_b(phoneNum);	
						} 
					}
				}
			}
			
			// Clearing the action stops this event from being handled again when the same intent
			// is seen on a later resume.
			intent.setAction("");
		}
		
		// Check if it 's time to fire the scheduler for the next Dialing
		// Rules update.
		long cachedDialingRulesUpdateTimeMillis = Preferences.getLongPreference(
				this, "pref_dialing_rules_last", 0);
		long nowMillis = System.currentTimeMillis();
		boolean timeForNextDialingRulesUpdate = nowMillis
		- cachedDialingRulesUpdateTimeMillis > MIN_TIME_BETWEEN_LOCALE_DIALING_UPDATES_MILLIS;
		// Example: with no stored time the default 0 makes the difference far above 86,400,000, so
		// the first resume schedules an immediate download.
		if (timeForNextDialingRulesUpdate) {
			Log.d("BTVoiceApps",
			"*** Scheduling immediate dialing rules update.");
			// Schedule an immediate single alarm to update the dialing rules.
			OVAAlarmScheduler.scheduleSingleAlarm(this,
					OVAAlarmScheduler.ALARM_TYPE_DOWNLOAD_LOCALE_DIALING_RULES, 0, null);
		}
		
		super.onResume();
	}
	
	/**
	 * Clears the crash-dialog preference before showing the prompt, so one setting of the flag
	 * yields one prompt; the confirm listener then composes the crash-report email.
	 */
	private void handleCrashReportEmail() {
		
		Preferences.setBooleanPreference(this,
				"pref_show_crash_dialog", false);
		
		OVADialogUtil.create2_0Dialog(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the package lookup fails, the version stays as the bare prefix and the email
				// is still sent.
				String version = "app version=";
				try {
					PackageManager manager = getPackageManager();
					PackageInfo info = manager.getPackageInfo(
							getPackageName(), 0);
					String versionName = info.versionName;
					String versionCode = Integer.toString(info.versionCode);
					// Add the version code on the end
					version += versionName + " (" + versionCode + ")";
				} catch (Exception e) {
					Log.e("BTVoiceApps", "Error getting version.");
				}
					String appVersion = version;

					// A non-empty support address becomes the only recipient with the built-in
					// logs address in CC; otherwise the logs address is the only recipient and CC
					// stays null.
					String optionalSupportEmail = Preferences.getStringPreference(
							OVAMainTabActivity.this, "pref_support_email_address", null);
					String[] toList;
					String[] ccList = null;
					if (optionalSupportEmail != null
							&& !optionalSupportEmail.equals("")) {
						toList = new String[] { optionalSupportEmail };
						ccList = new String[] { getString(R.string.logs_email_address) };
					} else {
						toList = new String[] { getString(R.string.logs_email_address) };
					}

					// The body template receives a line separator plus the version string as its
					// argument; OS release, device and model lines are appended after formatting,
					// and the crash log file is attached as text/plain.
					EmailHandler.invoke(OVAMainTabActivity.this, toList, ccList,
							"Crash report", getString(R.string.feedback_with_logs_body_template,
									System.getProperty("line.separator")
											+ appVersion)
											+ "\nOS Version:"
											+ android.os.Build.VERSION.RELEASE
											+ "\nDevice:"
											+ android.os.Build.DEVICE
											+ "\nModel:"
											+ android.os.Build.MODEL, Uri
											.fromFile(new File(
													"/sdcard/BTOneCrashLog.log")),
													"text/plain");

			
			}
		}, null);
	}
	
	/**
	 * Three-option dialog whose button tags are indexes: 0 places an OMA call, 1 requests a
	 * callback, 2 repeats the plain call. triedAgain is set to true after any tap, whatever the
	 * tag.
	 */
	private void showPoorWifiIVL(final String phone) {
		
		String[] stringArray = getResources().getStringArray(
				R.array.but_failed_IVL_avail_D);
		
		OVADialogUtil.create3_4dDialog(OVAMainTabActivity.this, stringArray,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// IVL
						Bundle flags = new Bundle();
						// The tag must be an Integer; a null tag throws when unboxed.
						switch ((Integer)v.getTag()) {
						case 0:
							flags.putBoolean("com.bt.voiceapps.ova.handlers.EXTRA_CALL_OMA", true);
							CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone,
									flags);
							break;
						case 1:
							flags.putBoolean("com.bt.voiceapps.ova.handlers.EXTRA_OFFER_CALLBACK", true);
							CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone,
									flags);
							break;
						case 2:
							triedAgain = true;
							CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone);
							break;
						default:
							break;
						}
						triedAgain = true;
					}
				}, null);
	}
	
	/**
	 * Two options by tag: 0 opens the add-device dialog, 1 marks a retry and repeats the plain
	 * outbound call.
	 */
	private void showPoorWifiCallBackSetup_3_4_b(final String phone) {
		
		String[] stringArray = getResources().getStringArray(
				R.array.but_call_failed_no_devices_B);

		OVADialogUtil.create3_4bDialog(OVAMainTabActivity.this, stringArray, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch ((Integer) v.getTag()) {
				case 0:
					showAddCallBackDevice(phone);
					break;
				case 1:
					triedAgain = true;
					CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone);
					break;
				default:
					break;
				}

			}
		}, null);
	}
	
	/**
	 * Builds the add-phone dialog from a layout, using the device-default dialog theme from
	 * Honeycomb on and the default builder before.
	 */
	@SuppressLint("NewApi")
	private void showAddCallBackDevice(final String phone) {
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.add_phone_dialog, null);

		final AlertDialog dialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new AlertDialog.Builder(this,
					android.R.style.Theme_DeviceDefault_Dialog).create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		dialog.setView(dialogView);

		final EditText number = (EditText) dialogView
				.findViewById(R.id.add_phone_number);
		final EditText description = (EditText) dialogView
				.findViewById(R.id.add_phone_description);
		final AlertDialog dialogHolder = dialog;
		Button dialogNegButton = (Button) dialogView
				.findViewById(R.id.neg_button);
		// neg_button performs the add, and only when both fields exist and the number matches the
		// E164 dialing rule; otherwise the tap does nothing and the dialog stays open.
		dialogNegButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (number != null && number.getText() != null
						&& description != null && description.getText() != null
						&& DialingRuleFactory.matchesDialRule(OVAMainTabActivity.this, 
								number.getText().toString(), DialingRuleFactory.E164)) {
				
					final Device device = new Device();
					device.setDescription(description.getText().toString());
					// The stored address is the number prefixed with tel:, the same form later
					// passed as the callback device.
					device.setAddress("tel:"
								+ number.getText().toString());
					
					// The insert runs off the UI thread; onPostExecute closes the device list,
					// then on SUCCESS dismisses the dialog, marks a retry and calls with the new
					// device as callback target, and on any other result shows displayError while
					// the dialog stays open.
					new AsyncTask<Device, Void, InsertResult>() {
						
						@Override
						protected InsertResult doInBackground(Device... params) {
							return mApp.getPlatform().addDevice(params[0]);
						}
						
						protected void onPostExecute(InsertResult result) {
							
							mApp.getPlatform().getDevices().close();
							if (result == InsertResult.SUCCESS) {
								dialogHolder.dismiss();
								Bundle flags = new Bundle();
								flags.putString("com.bt.voiceapps.ova.handlers.EXTRA_CALLBACK_DEVICE" ,
										"tel:"	+ number.getText().toString());
								triedAgain = true;
								CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone,
										flags);									
							} else
								displayError(result);								
						};
					}.execute(device);									
				}
			}
		});
		Button dialogPosButton = (Button) dialogView
				.findViewById(R.id.pos_button);
		// pos_button only dismisses the dialog, saving nothing.
		dialogPosButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				   dialogHolder.dismiss();
			}
		});
		dialog.show();
	}	
	
	/**
	 * LIMIT_EXCEEDED gets the device-limit text; every other result gets the generic server-error
	 * text, both under the same title with an OK button that cancels.
	 */
	private void displayError(InsertResult result) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (result) {
		case LIMIT_EXCEEDED:
			builder.setTitle(getString(R.string.add_phone_error_title))
					.setMessage(
							getString(R.string.ova_device_limit_exceeded_dialog_text))
					.setIcon(android.R.drawable.ic_dialog_alert);
			break;
		default:
			builder.setTitle(getString(R.string.add_phone_error_title))
					.setMessage(
							getString(R.string.contacting_server_error_message))
					.setIcon(android.R.drawable.ic_dialog_alert);
			break;
		}

		builder.setNegativeButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}
	
	
	/**
	 * Tag 0 requests a callback without touching triedAgain; tag 1 marks a retry and repeats the
	 * plain call.
	 */
	private void showPoorWifiCallBack_3_4(final String phone) {
		
		String[] stringArray = getResources().getStringArray(
				R.array.but_call_failed_callback_avail);

		
		OVADialogUtil.create3_4Dialog(OVAMainTabActivity.this, stringArray, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch ((Integer) v.getTag()) {
				case 0:
					Bundle flags = new Bundle();
					flags.putBoolean("com.bt.voiceapps.ova.handlers.EXTRA_OFFER_CALLBACK", true);
					CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone,
							flags);
					break;
				case 1:
					triedAgain = true;
					CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone);
					break;
				default:
					break;
				}
		
			}
		}, null);
	}
	
	/**
	 * Single action: the listener requests a callback for the number and leaves triedAgain
	 * unchanged.
	 */
	private void showPoorWifiCallBack_3_4_a(final String phone) {
		
		OVADialogUtil.create3_4aDialog(OVAMainTabActivity.this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Offer a callback
				Bundle flags = new Bundle();
				flags.putBoolean("com.bt.voiceapps.ova.handlers.EXTRA_OFFER_CALLBACK", true);
				CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone,
						flags);
			}
		}, null);
	}
	
	/**
	 * Plain alert with three buttons: try again repeats the call, the phones button sends the
	 * click-to-call action limited to this package with the number as extra, and cancel closes the
	 * dialog.
	 */
	@SuppressWarnings("unused")
	private void showPoorWifiDialog(final String phone) {
		

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.call_failed_lost_media_title)
		.setMessage(getString(R.string.call_failed_lost_media))
		.setPositiveButton(
				R.string.btn_try_again,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						CallHandler.makeOutboundCall(OVAMainTabActivity.this, phone);
						
					   dialog.dismiss();
					}
				})
		.setNeutralButton(R.string.btn_phones,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						Intent click2CallIntent = new Intent(
								OFFER_CLICK_TO_CALL_OPTIONS).setPackage(getPackageName());
						click2CallIntent.putExtra("com.bt.voiceapps.core.PHONE_TO_CALL", phone);
						startActivity(click2CallIntent);
						dialog.dismiss();
					}
				})
		.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				})
		.setCancelable(true)
		.create();
			
		dialog.show();
	}
	

	
	/**
	 * Starts from the superclass dialog for the id and replaces it for the three ids handled here;
	 * any other id returns the superclass result unchanged.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog d = super.onCreateDialog(id, args);

		switch (id) {

		case DIALOG_DEVICE_CHANGED:
			d = buildDialog(getString(R.string.device_not_valid_title),
					getString(R.string.device_not_valid_message));
			break;

		case DIALOG_SIM_CHANGED:
			d = buildDialog(getString(R.string.sim_not_valid_title),
					getString(R.string.sim_not_valid_message));
			break;
		case DIALOG_SIP_PASSWORD_CHANGED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			d = builder
					.setTitle(getString(R.string.login_again_dialog_title))
					.setMessage(getString(R.string.login_again_dialog_message))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clear out app settings and restart login flow
									CommonMenuItems.menuSignoutSelected(OVAMainTabActivity.this,false);
									dialog.cancel();
								}
							}).create();		
			break;


		}
		return d;
	}

	/**
	 * Shared alert for the device and SIM cases; OK starts sign-off on a new thread, keeping that
	 * work off the UI thread, and cancels the dialog without waiting for it.
	 */
	private Dialog buildDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		return builder
				.setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new Thread() {

									@Override
									public void run() {
										mApp.signOff();
									}
								}.start();

								dialog.cancel();
							}
						}).create();
	}
}
