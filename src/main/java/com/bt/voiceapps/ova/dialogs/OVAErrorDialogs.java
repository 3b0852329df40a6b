package com.bt.voiceapps.ova.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.OVADialogUtil;

/**
 * Error dialogs with a single button. The create methods return the dialog unshown.
 */
public class OVAErrorDialogs {

	public static AlertDialog createGenericOneButtonAlertDialog(Context context, int titleRes, int messageRes) {
		return createGenericOneButtonAlertDialog(context, titleRes, messageRes, R.string.btn_ok, null);
	}

	/**
	 * A null listener lets the button just close the dialog.
	 */
	public static AlertDialog createGenericOneButtonAlertDialog(Context context, int titleRes, int messageRes,
			int buttonRes, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(buttonRes, listener)
				.create();
	}

	public static Dialog noNetworkConnectionDialog(Activity activity) {
		return createGenericOneButtonAlertDialog(activity, R.string.network_error_no_connection_title,
				R.string.network_error_no_connection_message);
	}

	public static Dialog sipNotRegisteredDialog(Activity activity) {
		return createGenericOneButtonAlertDialog(activity, R.string.no_sip_registration_title,
				R.string.no_sip_registration_message);
	}

	/**
	 * Shows the warning that the device clock is wrong.
	 */
	public static void wrongDeviceTimeDialog(Context context) {
		OVADialogUtil.createWrongDeviceTimeDialog(context, null, null);
	}
}
