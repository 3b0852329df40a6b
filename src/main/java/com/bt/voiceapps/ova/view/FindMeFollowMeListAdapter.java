/*
 * Binds each Device to a row showing its description, its address without the 'tel:' prefix, and a
 * toggle for whether find-me-first reaches it. Tapping a toggle sets the device's findable flag at
 * once and sends the change to the platform with modifyDevice in a background task. A failed call
 * flips the flag back, redraws the list and shows an error. Rows are reused through a
 * ViewHolderItem kept in each row's tag, and the device a toggle acts on is read from the toggle's
 * own tag when it is clicked.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.OVADialogUtil;

import java.util.List;

public class FindMeFollowMeListAdapter extends ArrayAdapter<Device> {
	private Activity mContext;
	private List<Device> mDevices;
	private VoicePlatform platform;

	public FindMeFollowMeListAdapter(Activity context, List<Device> deviceList) {
		// getView inflates its own row layout, so the resource id given here is not used for rows.
		super(context, R.layout.call_routing_list, deviceList);
		mContext = context;
		mDevices = deviceList;
		VoiceApplication app = (VoiceApplication) context.getApplication();
		platform = app.getPlatform();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final Device currentDevice = mDevices.get(position);

		if (vi == null) {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.call_routing_list_item, null);

			final ViewHolderItem viewHolder = new ViewHolderItem();
			viewHolder.label = (TextView) vi.findViewById(R.id.device_label);
			viewHolder.address = (TextView) vi.findViewById(R.id.device_address);
			viewHolder.togglebutton = (ToggleButton) vi.findViewById(R.id.call_routing_device_checkbox);
			// Attached once per inflated row; it acts on whichever device the toggle's tag holds
			// when clicked.
			viewHolder.togglebutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offline, the dialog is shown without listeners and nothing is sent.
					if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
						OVADialogUtil.create8_5_2Dialog(mContext, null, null);
					} else {
						final boolean checkedState = ((ToggleButton) v).isChecked();
						final Device device = (Device) ((ToggleButton) v).getTag();
						// The shared Device is updated before the server call and set back if
						// the call fails. Its isFindable value is what the row shows on its next
						// bind.
						device.setFindable(checkedState);
						updateCallRouting(device);
					}
				}
			});
			vi.setTag(viewHolder);
		}

		ViewHolderItem hold = (ViewHolderItem) vi.getTag();
		// recycled rows must point at the device currently shown
		hold.togglebutton.setTag(currentDevice);


		String labelText = currentDevice.getDescription();
		hold.label.setText(labelText);

		// Only deletable devices can be switched. Any other device shows as always on, with its
		// toggle disabled and its address hidden.
		if (currentDevice.hasFeature(Device.Feature.DELETABLE)) {
			String addressText = currentDevice.getAddress();
			// Example: an address of 'tel:123' is shown as '123'.
			hold.address.setText(addressText.replace("tel:", ""));
			hold.togglebutton.setChecked(currentDevice.isFindable());
			hold.togglebutton.setEnabled(true);
			hold.address.setVisibility(View.VISIBLE);
		} else {
			hold.togglebutton.setEnabled(false);
			hold.togglebutton.setChecked(true);
			hold.address.setVisibility(View.GONE);
		}

		return vi;
	}

	private void updateCallRouting(final Device device) {
		AsyncTask<Device, Void, Boolean> task = new AsyncTask<Device, Void, Boolean>() {

			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.set_remote_settings_title), mContext.getString(R.string.set_remote_settings_message), true);
				progressDialog.setCancelable(false);
			}
			@Override
			protected Boolean doInBackground(Device... args) {
				// The device is sent along with its own address and the FIND_ME_FIRST update flag;
				// the Boolean returned decides between success and rollback.
				return platform.modifyDevice(args[0].getAddress(), args[0], Device.DeviceUpdateFlag.FIND_ME_FIRST);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					return;
				}
				if (!result) {
					// The platform kept the old value, so the row shows it again.
					device.setFindable(!device.isFindable());
					notifyDataSetChanged();
					displayError();
				} else {
					// On success, the platform's devices are fetched again and the cursor is
					// closed at once.
					platform.getDevices().close();
				}

			}
		};
		task.execute(device);
	}

	/**
	 * Shown when modifyDevice reports failure; OK only closes the dialog.
	 */
	private void displayError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		AlertDialog dialog = builder
				.setTitle(mContext.getString(R.string.add_phone_error_title))
				.setMessage(mContext.getString(R.string.contacting_server_error_message))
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

	/**
	 * Holds a row's views so getView does not look them up again when a row is reused.
	 */
	static class ViewHolderItem {
		protected TextView label;
		protected TextView address;
		protected ToggleButton togglebutton;
	}
}
