/*
 * Shows the find-me-follow-me setting as a checkbox above a list of the user's devices, and reads
 * and writes the setting on the platform in background tasks behind progress dialogs that cannot
 * be cancelled. The field mFindMeFollowMeState holds the last value known from the platform;
 * toggleVisibility copies it to the checkbox and shows the device list only while it is on. The
 * list is rebuilt from platform.getDevices() in four cases: when the application's device observer
 * fires, on resume, after returning from AddPhoneActivity, and after a refresh. While the
 * pref_in_setup preference is set, the screen acts as a setup step, with a continue button and a
 * Back route to AddPhoneActivity.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.OVADialogUtil;

import java.util.List;

import org.linphone.core.Log;

/**
 * Implements OnItemClickListener itself so that list clicks reach onItemClick, where the footer
 * row opens AddPhoneActivity.
 */
public class FindMeFirstActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private List<Device> deviceList;
	/**
	 * Request code for AddPhoneActivity; onActivityResult does not check it and rebuilds the list
	 * for any result.
	 */
	static final int ADD_PHONE_REQUEST = 10;
	private View mCallRoutingListView;
	private CheckBox mCallRuleCheckBox;
	/**
	 * Last value of the setting known from the platform. It is written by the background read in
	 * getFindMeFollowMeState and by a successful write, and it is shown through toggleVisibility.
	 */
	private boolean mFindMeFollowMeState;
	private Button mNextButton;
	/**
	 * Created on the main thread, so setDeviceListAdapter runs there when a DEVICE_INFO_UPDATED
	 * message arrives.
	 */
	private Handler mObserverHandler;
	private VoiceApplication mApp;
	private VoicePlatform platform;
	private FindMeFollowMeListAdapter mAdapter;
	private SwipeRefreshLayout swipeWrapper;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE );
		setContentView(R.layout.call_routing_list);

		mApp = (VoiceApplication) getApplication();
		platform = mApp.getPlatform();
		mContext = this;

		mObserverHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				// device list changed notification
				if (m.what == VoiceApplication.DEVICE_INFO_UPDATED) {
					setDeviceListAdapter();
				}
			}
		};
		// Registration is paired with unregisterObserverForDevices in onDestroy.
		mApp.registerObserverForDevices(mObserverHandler);

		mCallRoutingListView = (LinearLayout) findViewById(R.id.call_routing_list_layout);

		mCallRuleCheckBox = (CheckBox) findViewById(R.id.call_routing_find_me_checkbox);

		// Starts the asynchronous read; the return value is ignored because the task's
		// onPostExecute updates the checkbox and the list.
		getFindMeFollowMeState();

		mCallRuleCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline, the change is not sent, and the dialog's listener closes the screen.
				if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
					OVADialogUtil.create8_5_2Dialog(FindMeFirstActivity.this, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							}, null);
				} else {

					// Read after the click has already flipped the box, so this is the state the
					// user is asking for.
					final boolean fMFMToggle = mCallRuleCheckBox.isChecked();

					AsyncTask<Boolean, Void, InsertResult> task = new AsyncTask<Boolean, Void, InsertResult>() {

						private ProgressDialog progressDialog;

						@Override
						protected void onPreExecute() {
							progressDialog = ProgressDialog.show(mContext, getString(R.string.set_remote_settings_title), getString(R.string.set_remote_settings_message), true);
							progressDialog.setCancelable(false);
						}

						@Override
						protected InsertResult doInBackground(Boolean... params) {
							InsertResult result = platform.setBooleanSetting(VoicePlatformSetting.FIND_ME_FOLLOW_ME, fMFMToggle);
							return result;
						}

						@Override
						protected void onPostExecute(InsertResult result) {
							try {
								// dismiss can throw IllegalArgumentException once the dialog's
								// window is gone, for example after the activity was destroyed;
								// the rest of the update is then skipped.
								progressDialog.dismiss();
							} catch (IllegalArgumentException e) {
								return;
							}
							// Example: ticking the box sends true. If the platform does not return
							// SUCCESS, the box is set back to false and the write-error dialog is
							// shown. On success, the field takes the new value and the list is
							// shown or hidden to match.
							if (result != InsertResult.SUCCESS) {
								mCallRuleCheckBox.setChecked(!fMFMToggle);
								displayError(false);
							} else {
								mFindMeFollowMeState = fMFMToggle;
								toggleVisibility(mCallRoutingListView);
							}
						}
					};
					task.execute();
				}
			}
		});

		View footer = getFooter();
		getListView().addFooterView(footer);
		getListView().setOnItemClickListener(this);

		// pref_in_setup counts as true when it was never stored, so the screen behaves as a setup
		// step until one of the offline dialogs below stores false.
		if (OVAPreferences.getBooleanPreference(this, "pref_in_setup", true)) {
			TextView title = (TextView) findViewById(R.id.fmfm_device_manager_title);
			title.setText(R.string.setup_findMeFirst_title);
			TextView textLabel = (TextView) findViewById(R.id.device_label);
			textLabel.setVisibility(View.GONE);
			TextView availablePhones = (TextView) findViewById(R.id.available_phones);
			availablePhones.setGravity(Gravity.CENTER_HORIZONTAL);
			mNextButton = (Button) findViewById(R.id.saveAndContinueButton);
			mNextButton.setVisibility(View.VISIBLE);
			// Offline, the 2_5a dialog's listener ends setup by clearing pref_in_setup and opening
			// this package's dialer action on a cleared task top. Online, the flow moves on to
			// DeviceAlertSettingsActivity.
			mNextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
						OVADialogUtil.create2_5aDialog(FindMeFirstActivity.this, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										OVAPreferences.setBooleanPreference(FindMeFirstActivity.this, "pref_in_setup", false);
										Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
										FindMeFirstActivity.this.finish();
									}
								}, null);
					} else {
						finish();
						Intent intent = new Intent(FindMeFirstActivity.this, DeviceAlertSettingsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			});

			// The same offline check runs once when the screen opens, with the same way out of
			// setup.
			if (!NetworkUtil.is3GNetworkAvailable(getApplicationContext()) && !NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
				OVADialogUtil.create2_5aDialog(this, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OVAPreferences.setBooleanPreference(FindMeFirstActivity.this, "pref_in_setup", false);
								Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								FindMeFirstActivity.this.finish();
							}
						}, null);
			} else {

				// The confirmation dialog is shown until this preference is stored as false, and
				// its second listener moves on to DeviceAlertSettingsActivity. Without the dialog,
				// the device list is fetched at once.
				if (OVAPreferences.getBooleanPreference(this, "PREF_SETUP_CONFIRMATION_DIALOG_FIND_ME_FIRST", true)) {
					Handler handler = new Handler();
					// Posting with a 100 ms delay runs the dialog on the main thread after
					// onCreate has returned.
					handler.postDelayed(new Runnable() {
						public void run() {
							OVADialogUtil.create2_6Dialog(FindMeFirstActivity.this, null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											FindMeFirstActivity.this.finish();
											Intent intent = new Intent(FindMeFirstActivity.this, DeviceAlertSettingsActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									});
						}
					}, 100);
				} else
					refreshDevices();
			}
		} else {
			// Outside setup, being offline only shows the dialog whose listener closes the screen.
			if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
				OVADialogUtil.create8_5_2Dialog(this, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}, null);
			}
		}
		// load swipe to refresh device list
		swipeWrapper = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_fmf_wrapper);
		swipeWrapper.setColorScheme(R.color.darkpurple, R.color.darkpurple, R.color.darkpurple, R.color.darkpurple);
		swipeWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				refreshDevices();
			}
		});
	}

	/**
	 * Get the value of find-me-follow-me feature.
	 *
	 * @return the currently known state; the remote value is loaded asynchronously
	 */
	private boolean getFindMeFollowMeState() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(mContext, getString(R.string.get_remote_settings_title), getString(R.string.get_remote_settings_message), true);
				progressDialog.setCancelable(false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				try {
					// Written on the background thread; onPostExecute reads it after the task has
					// completed.
					mFindMeFollowMeState = platform.getBooleanSetting(VoicePlatformSetting.FIND_ME_FOLLOW_ME);
					result = true;
				} catch (Exception e) {
					Log.e("BTVoiceApps", "Exception occurred getting findme-follow-me state.", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					return;
				}
				toggleVisibility(mCallRoutingListView);
				// The read-error dialog appears only when a network is available; offline cases
				// are handled by the dialogs in onCreate.
				if (!result && (NetworkUtil.is3GNetworkAvailable(mContext) || NetworkUtil.isWifiNetworkAvailable(mContext))) displayError(true);
			}
		};
		task.execute();
		return mFindMeFollowMeState;
	}

	/**
	 * Brings the checkbox back in line with mFindMeFollowMeState and shows the view only while the
	 * feature is on. Both callers pass mCallRoutingListView.
	 */
	private void toggleVisibility(View view) {
		mCallRuleCheckBox.setChecked(mFindMeFollowMeState);
		if (mFindMeFollowMeState) {
			view.setVisibility(View.VISIBLE);
			view.invalidate();
		} else {
			view.setVisibility(View.GONE);
			view.invalidate();
		}
	}

	/**
	 * getSettings true is for a failed read, and its OK button also finishes the activity. false
	 * is for a failed write, and its OK only closes the dialog.
	 */
	private void displayError(boolean getSettings) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		if (getSettings) dialog = builder
					.setTitle(getString(R.string.get_remote_settings_error_title))
					.setMessage(getString(R.string.get_remote_settings_error_message))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
						}
					})
					.create();
		else dialog = builder
					.setTitle(getString(R.string.set_remote_settings_error_title))
					.setMessage(getString(R.string.set_remote_settings_error_message))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.create();
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list each time the screen returns to the foreground, so device changes made
		// elsewhere are picked up.
		setDeviceListAdapter();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mApp.unregisterObserverForDevices(mObserverHandler);
	}

	/**
	 * Builds the 'Add Phone' row added under the device list. The label and help icon of the
	 * shared row layout are hidden, and the address carries the text and the tag that onItemClick
	 * matches.
	 */
	private View getFooter() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.device_manager_list_item, null);

		final TextView label = (TextView) footer.findViewById(R.id.device_label);
		label.setText("");
		label.setVisibility(View.GONE);

		final TextView address = (TextView) footer.findViewById(R.id.device_address);
		address.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		address.setText("Add Phone");
		address.setTag("Add Phone");

		final ImageView question_mark_icon = (ImageView) footer.findViewById(R.id.qAndaButton);
		question_mark_icon.setVisibility(View.INVISIBLE);


		return footer;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id) {

		final TextView address = (TextView) view.findViewById(R.id.device_address);

		// The footer is recognised by its address text and tag, both 'Add Phone'. In setup mode
		// AddPhoneActivity gets an extra saying it was opened from another setup screen.
		if (address.getText().toString().equals("Add Phone") && address.getTag().equals("Add Phone")) {
			Intent i = new Intent(this, AddPhoneActivity.class);
			if (OVAPreferences.getBooleanPreference(this, "pref_in_setup", true))
				i.putExtra("called_from_another_setup", true);
			startActivityForResult(i, ADD_PHONE_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code and result, including cancelled ones.
		setDeviceListAdapter();
	}

	/**
	 * Reads the devices on the calling thread and sets a new adapter each time; the platform is
	 * fetched again from the application first.
	 */
	private void setDeviceListAdapter() {
		ObjectCursor<Device> devicesCursor;
		List<Device> deviceList;
		platform = mApp.getPlatform();
		devicesCursor = platform.getDevices();
		deviceList = devicesCursor.makeList();
		mAdapter = new FindMeFollowMeListAdapter(this, deviceList);
		setListAdapter(mAdapter);
	}

	private void refreshDevices() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				// do not show loading dialog if manually refreshed the list using
				// swipe device to refresh
				if (swipeWrapper == null || !swipeWrapper.isRefreshing()) {
					progressDialog = ProgressDialog.show(FindMeFirstActivity.this, getString(R.string.add_phone_refresh_device), getString(R.string.add_phone_refreshing_device), true);
					progressDialog.setCancelable(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							android.util.Log.d("BTVoiceApps", "User cancelled getting remote settings.");
						}
					});
				}
			}
			@Override
			protected Boolean doInBackground(Void... args) {
				// Opens a device cursor and closes it at once. The result is always true, so
				// onPostExecute always rebuilds the list, reading the devices again on the main
				// thread.
				platform.getDevices().close();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean successfulUpdate) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (successfulUpdate) {
						setDeviceListAdapter();
					}
				} catch (IllegalArgumentException e) {
					return;
				}
				// Stops the swipe spinner after both swipe and non-swipe refreshes; this is
				// skipped when dismiss threw.
				swipeWrapper.setRefreshing(false);
			}
		};
		task.execute();
	}

	@Override
	public void onBackPressed() {
		// During setup, Back returns to AddPhoneActivity instead of the previous screen.
		if (OVAPreferences.getBooleanPreference(this, "pref_in_setup", true)){
			finish();
			Intent intent = new Intent(this, AddPhoneActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			super.onBackPressed();
		}
	}
}
