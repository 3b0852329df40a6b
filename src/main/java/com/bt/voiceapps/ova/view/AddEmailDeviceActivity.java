/*
 * Takes an email address from the user and registers it with the voice platform as an Alert that
 * fires on new voicemail and on ready transcriptions, with audio attached. A text watcher keeps
 * the save button enabled only while the field has text. A click checks connectivity and the
 * address format before the insert runs on a progress-showing task, and the result either finishes
 * with RESULT_OK or leads to an error dialog. During setup the button is relabelled and a
 * confirmation dialog can be posted just after creation.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.EmailAddressValidator;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;

/**
 * 
 * Add a new notification method, currently this implementation will just deal with emails.
 */
public class AddEmailDeviceActivity extends Activity {

	private EditText mEmailAddess;
	  private Button mButton;
	  private VoicePlatform mPlatform;
	  private Context mContext;
	  
	  /** Called when the activity is first created. */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.add_email_notification);

	    mEmailAddess = (EditText) findViewById(R.id.add_email);
	    mButton = (Button) findViewById(R.id.add_email_button);

	    // The button is enabled exactly when the field holds at least one character.
	    mEmailAddess.addTextChangedListener(new TextWatcher(){

	      public void onTextChanged(CharSequence s, int start, int before, int count) {
	      }

	      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	      }

	      public void afterTextChanged(Editable s) {
	        if(mEmailAddess.length() > 0){
	          mButton.setEnabled(true);
	        } else {
	          mButton.setEnabled(false);
	        }
	      }});

	    mPlatform = ((VoiceApplication) getApplication()).getPlatform();
	    // This base context serves the network checks, preference reads and toasts below.
	    mContext = getBaseContext();
	    mButton.setOnClickListener(new Button.OnClickListener() {
	      public void onClick(View v) {
	        // Blocks only when offline and not in setup; during setup an offline click still goes
	        // on to validation and the request.
	        if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)
	            && !OVAPreferences.getBooleanPreference(AddEmailDeviceActivity.this, "pref_in_setup", false)) {
	          OVADialogUtil.create8_6_1aDialog(AddEmailDeviceActivity.this, new OnClickListener() {

	            public void onClick(View v) {
	              finish();
	            }
	          }, null);
	        } else {
	          String validEmailString = mEmailAddess.getText().toString();
	          // An empty string gives a toast, a valid address starts the insert, and anything
	          // else shows create8_6_2_1Dialog.
	          if(validEmailString.length() == 0){
	            Toast.makeText(mContext, R.string.add_email_field_empty_error, Toast.LENGTH_LONG).show();
	          } else if(EmailAddressValidator.validate(validEmailString)){
	            addEmailDevice();
	          } else {
	            OVADialogUtil.create8_6_2_1Dialog(AddEmailDeviceActivity.this, null, null);
	          }
	        }
	      }
	    });

	    //During setup, relabel the save button to save and continue
        if (OVAPreferences.getBooleanPreference(this, "pref_in_setup", false)) {
            mButton.setText(getString(R.string.btn_saveAndContinue));
            // Defaults to true, so the confirmation shows unless the preference was set to false.
            if(OVAPreferences.getBooleanPreference(mContext, "PREF_SETUP_CONFIRMATION_DIALOG_RECIPIENT", true)) {
                Handler h = new Handler();
                // Posting with a 100 ms delay runs the dialog on the main thread after onCreate
                // has returned; its second listener leaves with RESULT_CANCELED.
                h.postDelayed(new Runnable() {

                    public void run() {
                        OVADialogUtil.create2_8_1Dialog(AddEmailDeviceActivity.this, null, new OnClickListener() {

                            public void onClick(View arg0) {
                                AddEmailDeviceActivity.this.setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }, 100);
            }
        }
	  }

	  /**
	   * Adds an alert to the platform.  This currently only supports sending it
	   * to the email from the UI.
	   */
	  private void addEmailDevice() {

	    // All three features are always requested; the address is the only value the user
	    // supplies.
	    Alert newAlert = new Alert();
		    newAlert.setAddress(mEmailAddess.getText().toString());
		    newAlert.addFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
		    newAlert.addFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
		    newAlert.addFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);

	    // setProgressDialog returns the task itself, which is why execute can be chained onto it.
	    new VisibleProgressAsyncTask<Alert, Void, InsertResult>() {
	      protected void onPostExecute(InsertResult result) {
	        super.onPostExecute(result);
	        // SUCCESS finishes with RESULT_OK; DUPLICATE_DETECTED and LIMIT_EXCEEDED get their own
	        // messages, and any other result shows create8_6_1aDialog, whose listener finishes.
	        if(result != InsertResult.SUCCESS) {

	          if (result == InsertResult.DUPLICATE_DETECTED) {
	            displayError(R.string.duplicate_device_error_message);
	          } else if(result == InsertResult.LIMIT_EXCEEDED) {
	              displayError(R.string.device_morethan10_error_summary);
	            } else {
	            OVADialogUtil.create8_6_1aDialog(AddEmailDeviceActivity.this, new OnClickListener() {

	              public void onClick(View v) {
	                finish();
	              }
	            }, null);
	          }
	        } else {
	          setResult(RESULT_OK);
	          finish();
	        }
	      }

	      protected InsertResult doInBackground(Alert... args) {
	        // Runs off the UI thread and sends only the first alert passed to execute.
	        return mPlatform.insertAlert(args[0]);
	      }
	    }.setProgressDialog(this, getString(R.string.add_email_title), getString(R.string.contacting_server_message)).execute(new Alert[] { newAlert });
	  }



	  /**
	   * The single OK button sets RESULT_CANCELED and finishes, so every error shown here closes
	   * the activity once acknowledged.
	   */
	  private void displayError(int stringid) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.add_email_error_title));
	    builder.setMessage(getString(stringid)).setIcon(android.R.drawable.ic_dialog_alert)
	    .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          AddEmailDeviceActivity.this.setResult(RESULT_CANCELED);
	          finish();
	        }
	      });

	    AlertDialog alert = builder.create();
	    alert.show();
	  }
	
	  /**
	   * Defers to the default behaviour, which finishes without setting a result, so the caller
	   * sees RESULT_CANCELED.
	   */
	  @Override
      public void onBackPressed() {
          super.onBackPressed();
      }
}
