/*
 * Builds a single-choice dialog for choosing how a call is placed: directly, ask every time, an
 * OMA call, or a call back through one of the platform's public devices. The choice goes to the
 * subclass through handleClicked when the action button is pressed. The four option Devices and
 * the cached call-back device are static, so every builder shares them. Each construction relabels
 * them from string resources, and picking a call-back device rewrites mCallBack's description and
 * address. The preselected row comes from the "pref_call_using" preference. When a number is
 * given, rows that cannot serve it are greyed out or disabled. Tapping Call Back opens a second
 * dialog to pick the target device.
 */
package com.bt.voiceapps.ova.view.ova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.handlers.OVACallHandlerPreprocessor;
import com.bt.voiceapps.ova.service.OVAFeatureManager;
import com.bt.voiceapps.ova.view.OVAPreferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CallUsingDialogBuilder extends AlertDialog.Builder {
	/**
	 * These act as option markers, matched against mSelectedDevice with equals and against row
	 * labels by description.
	 */
	private static final Device mCallDirectly = new Device();
	private static final Device mAskEverytime = new Device();
	private static final Device mOMACall = new Device();
	private static final	Device mCallBack = new Device();
	/**
	 * Holds the last device picked in the call-back picker across dialogs; it is an empty Device
	 * until one is picked or restored from the saved preference.
	 */
	private static Device cachedDevice = new Device();
	
	/**
	 * Starts at Call Directly, so pressing the action button with no stored or tapped choice
	 * reports a direct call.
	 */
	private Device mSelectedDevice = mCallDirectly;
		
	public CallUsingDialogBuilder(Context c, String title, String action, boolean disableOnCancel) {
		// Passes an empty phone number, which skips the greying and disabling of rows. It also
		// turns OMA, call back and icons on, and ask-every-time off.
		this(c, title, action, "", disableOnCancel, false, true, true, true);
	}
	
	public CallUsingDialogBuilder(Context c, String title, String action, String phoneNumber, boolean disableOnCancel) {
		this(c, title, action, phoneNumber, disableOnCancel, false, true, true, true);
	}
		
	public CallUsingDialogBuilder(final Context context, String title, String action, final String phone, 
			boolean disableOnCancel, boolean askEverytime, boolean oma,	boolean displayCallBack, final boolean showIcons) {
		super(context);
		
		VoiceApplication app = (VoiceApplication)context.getApplicationContext();
		// Address and description both get the localized label. The adapter's label matching and
		// the preference comparisons below rely on these strings.
		mCallDirectly.setAddress(app.getString(R.string.call_directly));
		mCallDirectly.setDescription(app.getString(R.string.call_directly));
		mAskEverytime.setAddress(app.getString(R.string.ask_me_everytime));
		mAskEverytime.setDescription(app.getString(R.string.ask_me_everytime));
		mOMACall.setAddress(app.getString(R.string.oma_call));
		mOMACall.setDescription(app.getString(R.string.oma_call));
		mCallBack.setAddress(app.getString(R.string.call_back));
		mCallBack.setDescription(app.getString(R.string.call_back));
		
		final FeatureManager fm = OVAFeatureManager.getFeatureManager(context);

		List<Device> deviceList = app.getPlatform().getDevices().makeList();
		final List<Device> callBackDeviceList = new LinkedList<Device>();
		for(Device d : deviceList) {
			// Only devices with PUBLIC_DEVICE_ORDER_PRIORITY are offered as call-back targets.
			if(d.priority == Device.PUBLIC_DEVICE_ORDER_PRIORITY) {
				callBackDeviceList.add(d);
			}
		}
		
		// Call Directly is always first and the others follow in a fixed order, so indices shift
		// with the flags and features in effect.
		final ArrayList<Device> callOptions = new ArrayList<Device>();
		callOptions.add(mCallDirectly);
				
		if(askEverytime) {
			callOptions.add(mAskEverytime);
		}
		if(oma && fm.isFeatureEnabled("ova3_feature")) {
			callOptions.add(mOMACall);
		}
		// Call Back is offered only when at least one public device exists to call back on.
		if(displayCallBack && callBackDeviceList.size() > 0) {
			callOptions.add(mCallBack);
		}		
			
		final ArrayAdapter<Device> adapter = new ArrayAdapter<Device>(context, 
				android.R.layout.select_dialog_singlechoice, android.R.id.text1, callOptions) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				TextView tv = ((TextView)v.findViewById(android.R.id.text1));
				// The row shows the Device description in place of the text the base adapter set.
				String label = this.getItem(position).getDescription();
				tv.setText(label);
				tv.setCompoundDrawablePadding(20);
				// A null description gets no icon, and label becomes empty so the string
				// comparisons below do not throw.
				if(label == null) {
					label = "";
				} else {
					if(showIcons) {
						if(label.equals(mCallBack.getDescription())) {
							tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_back, 0, 0, 0);	
						} else {
							if(label.equals(mOMACall.getDescription())) {
								tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ivl, 0, 0, 0);
							} else {
								if(label.equals(mAskEverytime.getDescription())) {
									tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.manual_mode, 0, 0, 0);
								} else {
									if(label.equals(mCallDirectly.getDescription())) {
										// The direct-call icon follows the current network: Wi-Fi
										// or mobile data.
										if (NetworkUtil.isWifiNetworkAvailable(context)) {
											tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.direct_call_wifi, 0, 0, 0);
										} else {
											tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.direct_call_mobile_data, 0, 0, 0);
										}
									}
								}
							}
						}
					}
				}
				// Colouring applies only when a phone number was given. Other rows are reset to
				// black on a light background because row views are recycled.
				if(!phone.equals("")) {
					if (label.equals(mCallBack.getDescription()) 
							&& !NetworkUtil.isWifiNetworkAvailable(context) 
							&& !NetworkUtil.is3GNetworkAvailable(context)) {
						// Call Back is greyed out when neither Wi-Fi nor 3G is available.
						tv.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_light));
						tv.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
					} else {
						if(label.equals(mOMACall.getDescription()) 
							&& !OVACallHandlerPreprocessor.canMakeOMACall(context, phone)) {
							// The OMA row is greyed out when canMakeOMACall rejects the number.
							tv.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_light));
							tv.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
						
						} else {
							tv.setTextColor(context.getResources().getColor(android.R.color.black));
							tv.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
						
						}
					}
				}
				return v;
			}

			@Override
			public boolean isEnabled(int position) {
				if(!phone.equals("")) {
					// Checks fixed indices, not the row's Device. With the feature on, index 2
					// needs Wi-Fi or 3G and index 1 needs canMakeOMACall to accept the number.
					// With it off, only index 1 is checked, for network. Returning false makes the
					// row unselectable.
					int callBackPos = FeatureManager.getFeatureManager(context).isFeatureEnabled("ova3_feature")? 2:1;
					if (position == callBackPos
							&& !NetworkUtil.isWifiNetworkAvailable(context) 
							&& !NetworkUtil.is3GNetworkAvailable(context)) {
						return false;
					} else {
						if(FeatureManager.getFeatureManager(context).isFeatureEnabled("ova3_feature") && position == 1
								&& !OVACallHandlerPreprocessor.canMakeOMACall(context, phone)) {
							return false;
						}
					}
				}
				return true;
			}
		};
				
		
		// Is Call Directly or Call Back
		// If Call Back, then get the entry
		// If Cached Device, get the entry
		String previous = Preferences.getStringPreference(context, "pref_call_using", context.getString(R.string.call_directly));
		// Maps the stored choice to a row index. When askEverytime is false, the selection stays
		// at row 0 whatever was stored.
		int previousSelection = 0;
		if(askEverytime) {
			if(previous.equalsIgnoreCase(context.getString(R.string.ask_me_everytime))) {
				previousSelection = 1;
				mSelectedDevice = mAskEverytime;
			} else {
				if(previous.equalsIgnoreCase(context.getString(R.string.oma_call)) && callOptions.contains(mOMACall)) {
					// With ask and OMA shown, the options begin direct, ask, OMA, so OMA sits at
					// index 2.
					previousSelection = 2;
					mSelectedDevice = mOMACall;
				} else {
					// A stored value starting with "tel:" is a call-back device address. With the
					// feature on, the order is direct, ask, OMA, call back, giving index 3. With
					// it off, OMA is absent and Call Back is index 2.
					if(previous.startsWith("tel:")
							&& fm.isFeatureEnabled("ova3_feature")) {
						previousSelection = 3;
						// The selection is the cached device, rebuilt from the saved preference when
						// nothing was picked earlier.
						mSelectedDevice = getCachedDevice(context, previous);
						// The Call Back row shows the saved label under its title and takes the
						// saved address, so confirming at once calls back on that device.
						mCallBack.setDescription(context.getString(R.string.call_back) + "\n" + Preferences.getStringPreference(context, "pref_call_using_label",
								OVAPreferences.getCallUsingSummaryFromDeviceId(previous)));						
						mCallBack.setAddress(Preferences.getStringPreference(context, "pref_call_using",
								mSelectedDevice.getAddress()));
					} else {
						if(previous.startsWith("tel:")
								&& !fm.isFeatureEnabled("ova3_feature")) {
							previousSelection = 2;
							mSelectedDevice = getCachedDevice(context, previous);
							mCallBack.setDescription(context.getString(R.string.call_back) + "\n" + Preferences.getStringPreference(context, "pref_call_using_label",
									OVAPreferences.getCallUsingSummaryFromDeviceId(previous)));																	
							mCallBack.setAddress(Preferences.getStringPreference(context, "pref_call_using",
									mSelectedDevice.getAddress()));
						}
					}
				}
			}
		} else {
			previousSelection = 0;
		}
		
		Log.d("BTVoiceApps", "Selected device: " + previous);		
		
		setTitle(title);
		setSingleChoiceItems(adapter, previousSelection, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// Any tap replaces the selection. For Call Back, the sub-dialog then replaces it
				// again with the picked device.
				mSelectedDevice = adapter.getItem(pos);
				if(mCallBack.equals(mSelectedDevice)) {
					AlertDialog.Builder deviceBuilder = new AlertDialog.Builder(context);
					ArrayAdapter<Device> deviceAdapter = new ArrayAdapter<Device>(context,
							android.R.layout.select_dialog_singlechoice,
							android.R.id.text1, callBackDeviceList) {

								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View v = super.getView(position, convertView,  parent);
									TextView tv = ((TextView)v.findViewById(android.R.id.text1));
									// Strips the "tel:" prefix so the number shows plainly under
									// the device name.
									tv.setText(this.getItem(position).getDescription()
											+ "\n" + this.getItem(position).getAddress().replace("tel:", ""));
									return v;
								}																
							};
							
					final ArrayAdapter<Device> d_adapter = deviceAdapter;
					deviceBuilder.setAdapter(deviceAdapter, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Device selected = d_adapter.getItem(which);
							// The Call Back row is relabelled with the picked device, and
							// notifyDataSetChanged redraws the list to show it.
							mCallBack.setDescription(context.getString(R.string.call_back) + "\n" + selected.getDescription());
							mCallBack.setAddress(selected.getAddress());
							// This line is used to update the Selected device title (i.e. Call Back)
							((BaseAdapter)adapter).notifyDataSetChanged();
							// The selection becomes the picked device itself rather than the
							// mCallBack marker, and handleClicked receives that device. It is also
							// cached static state for later builders.
							mSelectedDevice = selected;
							cachedDevice = selected;
						}
					});
					deviceBuilder.setTitle(R.string.call_back);
					// Not cancelable, so the sub-dialog closes only when a device is picked, which
					// replaces the marker selection.
					deviceBuilder.setCancelable(false);
					deviceBuilder.create().show();					
				}
			}
		});
		
		// Without disableOnCancel, no Cancel button is added and only the action button remains.
		if(disableOnCancel) {
			setNegativeButton("Cancel", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
				}				
			});
		}
		setPositiveButton(action, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// The dialog is dismissed before handleClicked receives the current
				// mSelectedDevice. That is either a marker Device or a picked call-back device.
				dialog.dismiss();
				handleClicked(mSelectedDevice);			
			}				
		});
	}
	
	/**
	 * Returns the cached device, rebuilt from the saved address and label when it does not hold
	 * that address, such as in a new process.
	 */
	private static Device getCachedDevice(Context context, String previous) {
		// A cached device with the same address is returned as is, keeping its description.
		// Otherwise the static cache is replaced, so later builders see the rebuilt device.
		if (!previous.equals(cachedDevice.getAddress())) {
			cachedDevice = new Device();
			cachedDevice.setAddress(previous);
			cachedDevice.setDescription(Preferences.getStringPreference(context, "pref_call_using_label",
					OVAPreferences.getCallUsingSummaryFromDeviceId(previous)));
		}
		return cachedDevice;
	}

	public abstract void handleClicked(Device selectedDevice);
	
	public boolean isCallDirectly() {
		// True only while the Call Directly marker is the selection, as compared by Device.equals.
		return mCallDirectly.equals(mSelectedDevice);
	}
	
	public boolean isOMACall() {
		return mOMACall.equals(mSelectedDevice);
	}
}
