/*
 * Collects a verification code on a keypad screen and checks it on a background task, closing the
 * screen on a match and offering retry or cancel on a mismatch. onCreate binds the numpad and
 * erase button to one code field, reads the device passed in the intent, and hooks Back to finish
 * and Continue to verifyDevice. verifyDevice shows a progress dialog, compares the typed text in
 * doInBackground, and then onPostExecute dismisses the dialog and either finishes or calls
 * displayError.
 */
package com.bt.voiceapps.ova.zalbera.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;

import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;
import org.linphone.ui.EraseButton;

/**
 * Activity that handles the device verification
 */
public class NotificationDeviceVerificationActivity extends Activity {

	private VoiceApplication mApp;
    private Context mContext;
    private Alert currentDevice;
    private EraseButton mBackspaceButton;
    private AddressText verifyCode;
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView (R.layout.notification_device_verification);
		
        verifyCode = (AddressText) findViewById(R.id.add_email_verify_code);
        // The numpad is optional in the layout; when present it types into verifyCode, and the
        // erase button below deletes from the same field, so both edit one shared text.
        AddressAware numpad = ((AddressAware) findViewById(R.id.code_numpad));
		if (numpad != null) 
		{
			numpad.setAddressWidget(verifyCode);
		}
		// Unlike the numpad, the erase button is not null-checked, so the layout must contain
		// code_delete_btn.
		mBackspaceButton = (EraseButton)findViewById(R.id.code_delete_btn);
		mBackspaceButton.setAddressView(verifyCode);
		
        Button backButton = (Button) findViewById(R.id.back_button);
		Button continueButton = (Button) findViewById(R.id.continue_button);
		
        mApp = (VoiceApplication)getApplication();
		mContext = this;
		
		// The launching intent must carry extras holding a serializable Alert under
		// "Zalbera_Device"; with no extras at all, getExtras() returns null and this line throws.
		currentDevice = (Alert)this.getIntent().getExtras().getSerializable( "Zalbera_Device");
		
		backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	   verifyDevice();
            }
        });
		
        
	}

	public void verifyDevice() {

		// The Boolean result is true only when the typed code matched; onPostExecute treats false
		// as an invalid code.
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog progressDialog;

			private boolean cancelled;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(
						NotificationDeviceVerificationActivity.this,
						getString(R.string.add_phone_title),
						getString(R.string.contacting_server_message), true); 
				
				// Back presses do not dismiss the dialog; the listener runs only if the dialog is
				// cancelled in code, and its flag makes onPostExecute ignore the result.
				progressDialog.setCancelable(false); 
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Log
										.d("BTVoiceApps",
												"User cancelled getting remote settings.");
								cancelled = true;
							}
						});

			}

			protected Boolean doInBackground(Void... p) {
				
				String verificationCode = verifyCode.getText().toString();
				ZalberaPlatform platform = (ZalberaPlatform) mApp.getPlatform();
				
				// only the fixed code is accepted; no server call is made
				if (verificationCode.equalsIgnoreCase("1234")){
					
					return true;
					
				}
				
					return false;
			}

			@Override
			protected void onPostExecute(Boolean successfulCreation) {
				try {
					// dismiss throws IllegalArgumentException once the activity's window is gone,
					// so the result is dropped rather than shown on a dead screen.
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					return;
				}
				// A cancelled run shows nothing and leaves the screen open.
				if (!cancelled) {
					if (successfulCreation!= true) {
						displayError();
					} else {
						NotificationDeviceVerificationActivity.this.finish();
					}
				}
			}

			
		}.execute();
	}

	/**
	 * Try again only closes the dialog, leaving the entered code in place for editing; Cancel also
	 * finishes the activity.
	 */
	private void displayError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				AlertDialog alertDialog = builder.setTitle(
										getString(R.string.invalid_code_title))
								.setMessage(getString(R.string.invalid_code_message))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.error_code_btn_try_again,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										})
								.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,	int which) {
										dialog.cancel();
										NotificationDeviceVerificationActivity.this.finish();
									}
								}).create();
		
        alertDialog.show();
		
		
	}

	


}
