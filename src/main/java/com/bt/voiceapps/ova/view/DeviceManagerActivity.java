/*
 * Lists the phones registered with the platform and lets the user add one, change a phone's
 * press-any-key-to-answer setting, or delete it. The device cursor comes from
 * mApp.getPlatform().getDevices() and reaches the DeviceListAdapter from four places: the
 * background refresh task, the observer handler on DEVICE_INFO_UPDATED, onResume and
 * onActivityResult. Clicks store the chosen row in mDevice, and the edit dialog, editDevice and
 * deleteDevice all read it, so it must be set before any of them runs. Each action that contacts
 * the server first checks that 3G or Wi-Fi is available and otherwise shows a dialog instead.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.OVADialogUtil;

public class DeviceManagerActivity extends ListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private DeviceListAdapter mAdapter;
	/**
	 * Device picked by the last click or long click; the edit dialog and both background tasks act
	 * on this field rather than taking a parameter.
	 */
	private Device mDevice;
	private VoiceApplication mApp;
	/**
	 * Receives DEVICE_INFO_UPDATED messages once it is registered in onCreate, and is unregistered
	 * in onDestroy so the application no longer holds this activity's handler.
	 */
	private Handler mObserverHandler;
	private Device selectedDevice;
	private TextView mPhoneLabel;
	private SwipeRefreshLayout swipeWrapper ;
	private Context mContext;
    /**
     * Request code for AddPhoneActivity; onActivityResult reloads the list for any result without
     * checking this code.
     */
    final static int REQUEST_ADD_PHONE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_manager_list);
		mApp = (VoiceApplication) this.getApplication();

		mContext = this;
		mObserverHandler = new Handler() {
			public void handleMessage(Message m) {
				// device list change notification
				if(m.what == VoiceApplication.DEVICE_INFO_UPDATED) {
					mAdapter.swapCursor(mApp.getPlatform().getDevices());
				}
			}
		};

		mApp.registerObserverForDevices(mObserverHandler);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(this);

		// The footer reuses the device row layout so the Add Phone entry looks like a device, and
		// the third argument true makes it selectable so its clicks reach onItemClick.
		View footer = getFooter();
		getListView().addFooterView(footer, null, true);

		mAdapter = new DeviceListAdapter(this, null, R.layout.device_manager_list_item, true);
		setListAdapter(mAdapter);

		// swipeWrapper is still null at this point, so this first load always shows the modal
		// progress dialog instead of the swipe spinner.
		refreshDevices();
		swipeWrapper = (SwipeRefreshLayout)findViewById(R.id.swipe_to_refresh_devices_wrapper);
		swipeWrapper.setColorScheme(R.color.darkpurple, R.color.darkpurple, R.color.darkpurple, R.color.darkpurple);

		swipeWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshDevices();
			}
		});
	}

	/**
	 * Builds the Add Phone row: the label is hidden, and the address field carries both the text
	 * and a matching tag that the click handlers use to tell this row from real devices. The Q&A
	 * icon is made invisible, so it still takes up its space in the row.
	 */
	private View getFooter() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = li.inflate(R.layout.device_manager_list_item, null);

		TextView label = (TextView)footer.findViewById(R.id.device_label);
		label.setText("");
		label.setVisibility(View.GONE);

		TextView addPhone = (TextView)footer.findViewById(R.id.device_address);
		addPhone.setTextAppearance(this,android.R.style.TextAppearance_Medium);
		addPhone.setText("Add Phone");
		addPhone.setTag("Add Phone");

		ImageView qAndAImg = (ImageView)footer.findViewById(R.id.qAndaButton);
		qAndAImg.setVisibility(View.INVISIBLE);

		return footer;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after any result from AddPhoneActivity, including a cancel, because requestCode
		// and resultCode are ignored.
		mAdapter.swapCursor(mApp.getPlatform().getDevices());
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
		// The footer is recognised by its text or tag rather than by position, so pos is only used
		// to fetch a Device for real rows.
		TextView device = (TextView)view.findViewById(R.id.device_address);
		String deviceLabel = device.getText().toString();
		String deviceTag = device.getTag().toString();
		if (deviceLabel.equals("Add Phone") || deviceTag.equals("Add Phone")) {

			if(!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)){
				OVADialogUtil.create8_3_3_2Dialog(this,null,null);
			} else {
				Intent i = new Intent(mApp.getApplicationContext(), AddPhoneActivity.class);
				startActivityForResult(i, REQUEST_ADD_PHONE);
			}
		} else {
			mDevice = (Device)av.getAdapter().getItem(pos);
			// Rows without DELETABLE do nothing on click, so only deletable devices can be edited.
			if (mDevice.hasFeature(Device.Feature.DELETABLE)) {

				if(!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)){
					OVADialogUtil.create8_3_1_1Dialog(this,null,null);
				} else {
					showEditDialog();
				}
			}
		}
	}

	private void showDeleteAlert() {
		OVADialogUtil.create8_3_2Dialog(this, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteDevice();

			}

		}, null);
	}

	/**
	 * Shows the edit dialog for mDevice. The number field shows its address, the label box is
	 * filled from its description, and the checkbox mirrors KEYGUARDED. OK writes the checkbox
	 * back into mDevice's features and then calls editDevice. Delete opens the confirmation from
	 * showDeleteAlert, which calls deleteDevice.
	 */
	private void showEditDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.edit_phone_dialog, (ViewGroup)findViewById(R.id.edit_phone_dialog_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		mPhoneLabel = (TextView)dialoglayout.findViewById(R.id.edit_phone_label_text_box);
		TextView phoneNumberTextView = (TextView)dialoglayout.findViewById(R.id.edit_phone_number_text);

		phoneNumberTextView.setText(mDevice.getAddress());
		mPhoneLabel.setText(mDevice.getDescription());

		builder.setTitle("Edit Phone");

		final CheckBox mPressAnyKeyToAnswer		= (CheckBox) dialoglayout.findViewById(R.id.ova_press_any_key_to_answer_checkbox);
		mPressAnyKeyToAnswer.setChecked(mDevice.hasFeature(Device.Feature.KEYGUARDED));

		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The feature is changed on the local mDevice even when the network check below
				// fails and nothing is sent.
				if(mPressAnyKeyToAnswer.isChecked()) {
					mDevice.addFeature(Device.Feature.KEYGUARDED);
				} else {
					mDevice.removeFeature(Device.Feature.KEYGUARDED);
				}
				if(!NetworkUtil.is3GNetworkAvailable(DeviceManagerActivity.this) && !NetworkUtil.isWifiNetworkAvailable(DeviceManagerActivity.this)){
					dialog.dismiss();
					OVADialogUtil.create8_3_1_1Dialog(DeviceManagerActivity.this, null, null);
				} else {
					editDevice();
				}
			}});

		builder.setNegativeButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!NetworkUtil.is3GNetworkAvailable(DeviceManagerActivity.this) && !NetworkUtil.isWifiNetworkAvailable(DeviceManagerActivity.this)){
					dialog.dismiss();
					OVADialogUtil.create8_3_1_1Dialog(DeviceManagerActivity.this, null, null);
				} else {
					showDeleteAlert();
					dialog.dismiss();
				}
			}
		});
		builder.setView(dialoglayout);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdapter.swapCursor(mApp.getPlatform().getDevices());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
		// Returns true, consuming the long press, only for rows whose address text is not Add
		// Phone; the footer returns false.
		boolean item = false;
		TextView device = (TextView)view.findViewById(R.id.device_address);
		String deviceLabel = device.getText().toString();
		if (!deviceLabel.equals("Add Phone")) {
			mDevice = (Device)av.getAdapter().getItem(pos);
			if (mDevice.hasFeature(Device.Feature.DELETABLE)) {
				if(!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)){
					OVADialogUtil.create8_3_1_1Dialog(this,null,null);
				} else {
					showDeleteAlert();
				}
			}
			item = true;
		}
		return item;
	}

	/**
	 * Loads the device list off the main thread. A pull-to-refresh already shows the swipe
	 * spinner, so the modal progress dialog is created only when no swipe is in progress.
	 * onPostExecute then stops whichever indicator was used and swaps in the new cursor.
	 */
	private void refreshDevices() {
		new AsyncTask<Void, Void, ObjectCursor<Device>>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				if(swipeWrapper == null || !swipeWrapper.isRefreshing()){
					progressDialog = ProgressDialog.show(DeviceManagerActivity.this, getString(R.string.add_phone_refresh_device), getString(R.string.add_phone_refreshing_device), true);
					progressDialog.setCancelable(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("BTVoiceApps", "User cancelled getting remote settings.");
						}
					});
				}
			}

			@Override
			protected ObjectCursor<Device> doInBackground(Void... args) {
				return mApp.getPlatform().getDevices();
			}

			@Override
			protected void onPostExecute(ObjectCursor<Device> devices) {

				if(swipeWrapper != null && swipeWrapper.isRefreshing()) {
					swipeWrapper.setRefreshing(false);
				} else if (progressDialog != null) {
					try{
						progressDialog.dismiss();
					}catch(final IllegalArgumentException e){
						return;
					}
				}
				mAdapter.swapCursor(devices);
			}

		}.execute();
	}

	/**
	 * Sends mDevice, keyed by its address and with the KEY_TO_ANSWER flag, to the platform behind
	 * a non-cancelable progress dialog. Afterwards it reloads the list and shows displayError only
	 * when the call returned false and cancelled was not set by the cancel listener.
	 */
	private void editDevice() {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDialog;
			private boolean cancelled;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(DeviceManagerActivity.this, getString(R.string.set_remote_settings_title), getString(R.string.set_remote_settings_message), true);
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Log.d("BTVoiceApps", "User cancelled getting remote settings.");
						cancelled = true;
					}
				});
			}

			@Override
			protected Boolean doInBackground(Void... args) {
				return mApp.getPlatform().modifyDevice(mDevice.getAddress(), mDevice, Device.DeviceUpdateFlag.KEY_TO_ANSWER);
			}

			@Override
			protected void onPostExecute(Boolean successfulUpdate) {
				try{
					progressDialog.dismiss();
					// Reloads whether or not the update succeeded, so the list shows what the
					// platform reports rather than the change made locally in the dialog.
					refreshDevices();
				}catch(final IllegalArgumentException e){
					return;
				}
				if(!cancelled) {
					if(!successfulUpdate) {
						displayError();
					}
				}
			}

		}.execute();
	}

	/**
	 * Error dialog shared by edit and delete for when the platform call returns false; its OK
	 * button just cancels it.
	 */
	private void displayError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);
		AlertDialog dialog = builder.setTitle(getString(R.string.add_phone_error_title))
				.setMessage(getString(R.string.contacting_server_error_message))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Removes mDevice by address behind a progress dialog. On success it reloads the list and
	 * resets the call-using preference if that preference named the removed phone.
	 */
	private void deleteDevice() {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDialog;
			private boolean cancelled;
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(DeviceManagerActivity.this, getString(R.string.set_remote_settings_title),
						getString(R.string.set_remote_settings_message), true);
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.d("BTVoiceApps", "User cancelled getting remote settings.");
						cancelled = true;
					}
				});
			}

			protected Boolean doInBackground(Void... args) {
				return mApp.getPlatform().removeDevice(mDevice.getAddress());
			}

			@Override
			protected void onPostExecute(Boolean successfulCreation) {
				try{
					progressDialog.dismiss();
				}catch(final IllegalArgumentException e){
					return;
				}

				if(!cancelled) {
					if(!successfulCreation) {
						displayError();
					} else{
						// check if we are deleting the default device
						String currentCallUsingPreference = Preferences.getStringPreference(DeviceManagerActivity.this, "pref_call_using", getString(R.string.call_directly));
						refreshDevices();
						if(currentCallUsingPreference.equals(mDevice.getAddress())) {
							Preferences.setStringPreference(DeviceManagerActivity.this, "pref_call_using", getString(R.string.call_directly));
						}
					}
				}
			}

		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mApp.unregisterObserverForDevices(mObserverHandler);
	}

}
