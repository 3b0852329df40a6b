/*
 * Registers a phone number as an SMS notification device after validating a label and number typed
 * on the form. The button handler rejects an empty label, then checks the number against
 * SMS_PATTERN before starting addSMSZalberaDevice. That task shows a progress dialog, builds a
 * ZalberaDevice whose id is a tel: URI, asks DeviceService to create it, and on success removes it
 * from ringing and closes the platform's device list. onPostExecute finishes the activity on
 * success or calls displayError, which picks a message from the InsertResult and finishes the
 * activity once OK is pressed.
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
import android.widget.EditText;
import android.widget.Toast;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.api.CallRoutingService;
import com.bt.voiceapps.ova.zalbera.api.DeviceService;
import com.bt.voiceapps.ova.zalbera.model.ZalberaDevice;

/**
 * Activity that handles the adding of a device
 */
public class SMSNotificationActivity extends Activity {

	private VoiceApplication mApp;
    
    private Context mContext;
    
    private Button mButton;
    
    private EditText mSMSNumber;
    
    private EditText mLabel;
    
    /**
     * An optional leading plus followed by one or more digits; String.matches needs the whole text
     * to fit, so "+44123" and "0123" pass while "12 34", "+" or "" fail.
     */
    private final static String SMS_PATTERN = "\\+?[0-9]+";
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView (R.layout.add_sms_notification);
		
		mSMSNumber = (EditText) findViewById(R.id.add_phone_number_text_box);
		
		mLabel = (EditText) findViewById(R.id.add_phone_label_text_box);
		
        mApp = (VoiceApplication)getApplication();
		// The base context is used both for toasts and for the DeviceService built in the
		// background task.
		mContext = this.getBaseContext();
		
		
		mButton = (Button) findViewById(R.id.add_sms_button);
		mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            		String validNumber = mSMSNumber.getText().toString();
            		Log.d("SMS", "Number " + validNumber);
            		String label = mLabel.getText().toString();
	            	// The label is checked first, so an empty label shows its toast and the number
	            	// is not validated at all.
	            	if (label == null || label.equals("")){
	            		Toast.makeText(mContext, "Please enter a label", Toast.LENGTH_LONG).show();
	            	} else {
		            	if (validNumber.matches(SMS_PATTERN) ){
		            		addSMSZalberaDevice();
		            	} else {
		            		// A malformed number is cleared so the user retypes it from scratch,
		            		// while the label is kept.
		            		Toast.makeText(mContext, "SMS number is not in valid format.", Toast.LENGTH_LONG).show();
		            		mSMSNumber.setText("");
		            	}
	            	}
            }
        });
		
        
	}

	
	private void addSMSZalberaDevice() {
		
		// The InsertResult from createDevice is passed straight through to onPostExecute, so any
		// non-SUCCESS value reaches displayError.
		new AsyncTask<Void, Void, InsertResult>()
        {
            private ProgressDialog progressDialog;
            private boolean cancelled;

            @Override
            protected void onPreExecute()
            {
                progressDialog = ProgressDialog.show(
                		SMSNotificationActivity.this,
                                getString(R.string.add_phone_title),
                                getString(R.string.contacting_server_message), true); //$NON-NLS-1$
                // Back presses cannot dismiss the dialog; the listener below only fires on a
                // cancel made in code, and the flag it sets makes onPostExecute skip both
                // finishing and the error dialog.
                progressDialog.setCancelable(false); 
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                Log.d("BTVoiceApps", "User cancelled getting remote settings."); //$NON-NLS-1$ //$NON-NLS-2$
                                cancelled = true;
                            }
                        });
                
            }

            @Override
            protected InsertResult doInBackground(Void... p)
            {
            	ZalberaPlatform platform = (ZalberaPlatform) mApp.getPlatform();
            	
            	
            	// The number is turned into a tel: URI with exactly one plus: "0123" becomes
            	// "tel:+0123" and "+44123" becomes "tel:+44123".
            	String SMSNumberString = mSMSNumber.getText().toString();
            	if (!SMSNumberString.startsWith("+")){
            		SMSNumberString = "tel:+" + SMSNumberString;
            	} else {
            		SMSNumberString = "tel:" + SMSNumberString;
            	}
            		
            	final DeviceService deviceService = new DeviceService(mContext, ZalberaPlatform.getSession());
            	
            	// The device is flagged for SMS notification, outgoing use, alerts and
            	// transcriptions, and its description prefixes the label with "mobile:", e.g.
            	// label "Work" gives "mobile:Work".
            	ZalberaDevice zalberaDevice = new ZalberaDevice();
            	zalberaDevice.id = SMSNumberString;
            	zalberaDevice.deviceNotify = true;
            	zalberaDevice.deviceNotifyType = "SMS";
               	zalberaDevice.deviceOut = true;
               	zalberaDevice.sendAlerts = true; 
               	zalberaDevice.alertTranscriptions = true; 
               	zalberaDevice.setDescription("mobile:" + mLabel.getText().toString());
               	
        		InsertResult result = deviceService.createDevice(zalberaDevice);
            	// Follow-up calls run only after a successful create, so a failed insert leaves
            	// routing and the device list untouched.
            	if (result == InsertResult.SUCCESS){
    
            		//remove device from the call priority list
            		CallRoutingService.unsetRingingDevice(ZalberaPlatform.getSession(), zalberaDevice);
            		// Runs after unsetRingingDevice, so the call routing change is made before
            		// close is called on the platform's device collection.
            		platform.getDevices().close();
            	}
            	return result;
            	
            }

            @Override
            protected void onPostExecute(InsertResult result)
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (IllegalArgumentException e)
                {
                    // We have been destroyed
                    return;
                }
                // When cancelled, the task's outcome is silently dropped and the form stays open.
                if (!cancelled)
                {
                    if (result != InsertResult.SUCCESS)
                    {
                    	  displayError(result);
                    }
                    else
                    {
                        SMSNotificationActivity.this.finish();
                    }
                }
            }
			
        }.execute();
	}


	private void displayError(InsertResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // LIMIT_EXCEEDED gets a device-limit message; every other non-success result shares the
        // generic server error message, with the same title and icon in both cases.
        switch (result){
        	case LIMIT_EXCEEDED:{
        		builder.setTitle(getString(R.string.add_phone_error_title))
        		.setMessage(getString(R.string.ova_device_limit_exceeded_dialog_text))
        		.setIcon(android.R.drawable.ic_dialog_alert);
        		break;
        	}
        	default: {
        		builder.setTitle(getString(R.string.add_phone_error_title))
        		.setMessage(getString(R.string.contacting_server_error_message))
        		.setIcon(android.R.drawable.ic_dialog_alert);
        	}
        	
        }
        // The only button is OK, and it finishes the activity, so after any error the user leaves
        // the form instead of retrying.
        builder.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SMSNotificationActivity.this.finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		
		alertDialog.show();
		
	}

	
	


}
