/*
 * Collects a bridge name, phone number and chair code, then sends them to the voice platform as a
 * new Bridge on a background task while a progress dialog is shown. The add button is enabled only
 * while the name and number are non-empty, and each click checks for network, validates the fields
 * and only then submits. During setup an opening dialog is chosen by connectivity, and it can
 * either send the user to the dialer or cancel this screen. A successful insert returns RESULT_OK
 * and finishes, while error and duplicate results show dialogs and leave the form open for another
 * try.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.voiceapps.core.common.DBAdapter;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.OVAErrorDialogs;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.bt.voiceapps.ova.util.OVADialogUtil;

/**
 * The Activity that facilitates a user entering the details for a new bridge 
 * rule to be added to the OVA remote platform.
 */
public class AddBridgeActivity extends Activity implements TextWatcher {

    private Button mAddButton;
    private TextView mBridgename, mPhoneNumber, mChairCode;
    private VoiceApplication mApp;
    private DBAdapter mDbAdapter;
    private ProgressDialog progressDialog;
    /**
     * Holds the activity itself, set in onCreate, so the async task can show dialogs and toasts on
     * this window.
     */
    private Context mContext;

    public interface InSetupAddBridgeListener {
        void onCancelingSetupBridge();
    }

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.add_bridge);
        mApp = (VoiceApplication) this.getApplicationContext();
        mContext = this;

        mBridgename = (TextView) findViewById(R.id.add_bridge_label_text_box);
        // All three fields share this activity as their watcher, so any edit re-runs
        // afterTextChanged.
        mBridgename.addTextChangedListener(this);

        mPhoneNumber = (TextView) findViewById(R.id.add_bridge_number_text_box);
        mPhoneNumber.addTextChangedListener(this);

        mChairCode = (TextView) findViewById(R.id.add_bridge_chair_code_text_box);
        mChairCode.addTextChangedListener(this);

        mAddButton = (Button) findViewById(R.id.add_bridge_button);
        mAddButton.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        // Either 3G or Wi-Fi is enough to go on; with neither, create8_8_3_3Dialog
                        // is shown and no validation runs.
                        if ((NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil
                                .isWifiNetworkAvailable(getApplicationContext()))) {
                            if (fieldsAreValid()) {
                                addBridge();
                            }
                        } else {
                            OVADialogUtil.create8_8_3_3Dialog(AddBridgeActivity.this, null, null);
                        }
                    }
                });

        // The setup dialog appears only when both preferences are true, and both count as true
        // when never set.
        if (OVAPreferences.getBooleanPreference(this, "pref_in_setup",
                true)
                && OVAPreferences.getBooleanPreference(this,
                        "PREF_SETUP_CONFIRMATION_DIALOG_BRIDGE", true)) {

            // Offline during setup: the dialog's first listener clears pref_in_setup and jumps to
            // the dialer action inside this package.
            if ((!NetworkUtil.is3GNetworkAvailable(getApplicationContext()) && !NetworkUtil
                    .isWifiNetworkAvailable(getApplicationContext()))) {
                OVADialogUtil.create2_5aDialog(this, new OnClickListener() {

                    public void onClick(View v) {
                        OVAPreferences.setBooleanPreference(AddBridgeActivity.this,
                                "pref_in_setup", false);
                        Intent settingsIntent = new Intent()
                                .setAction("com.bt.voiceapps.core.DIALER")
                                .setPackage(getPackageName());
                        // CLEAR_TOP drops any activities above an existing dialer instance, so the
                        // user lands on it rather than stacking a new copy.
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(settingsIntent);
                        finish();
                    }
                }, null);
            } else {
                // Online during setup: the second listener of create2_10Dialog leaves this screen
                // with RESULT_CANCELED.
                OVADialogUtil.create2_10Dialog(this, null, new OnClickListener() {

                    public void onClick(View v) {
                        AddBridgeActivity.this.setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the button state in line with any restored text; the Editable argument is never
        // read, so null is fine.
        afterTextChanged(null);
    }   

    /**
     * Checks run in order and only the first failure shows a dialog, e.g. an empty name with a bad
     * number shows only the empty-fields alert; true is returned only when every check passes.
     */
    public boolean fieldsAreValid() {
        if (mPhoneNumber.getText().toString().equals("")
                || mBridgename.getText().toString().equals("")) {
            OVAErrorDialogs.createGenericOneButtonAlertDialog(this,
                    R.string.bridge_controls_save_controls_error_dialog_title,
                    R.string.bridge_details_add_bridge_error_dialog_message).show();
        } else if (!DialingRuleFactory.matchesDialRule(this, mPhoneNumber.getText().toString(),
                DialingRuleFactory.E164)) {
            OVADialogUtil.create8_8_3_2Dialog(this, null, null);
        } else if (!DialingRuleFactory.isAcceptableBridgeCode(mChairCode.getText().toString())) {
            OVADialogUtil.create8_8_3_1Dialog(this, null, null);
        } else {
            return true;
        }
        return false;
    }

    private void showTelErrorDialog() {

        new AlertDialog.Builder(this).setTitle(R.string.invalid_code_title)
                .setMessage(R.string.device_invalid_number_msg)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    private void addBridge() {

        // The abort happens only when offline and pref_in_setup is true; that preference defaults
        // to false here, so offline outside setup falls through to the request.
        if (!NetworkUtil.is3GNetworkAvailable(mContext)
                && !NetworkUtil.isWifiNetworkAvailable(mContext)
                && OVAPreferences.getBooleanPreference(this,
                        "pref_in_setup", false)) {
            OVADialogUtil.create8_3_3_3Dialog(AddBridgeActivity.this, new OnClickListener() {

                public void onClick(View v) {
                    finish();
                }
            }, null);
            return;
        }

        // onPreExecute and onPostExecute run on the UI thread around the blocking platform call in
        // doInBackground.
        new AsyncTask<Bridge, Void, InsertResult>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Without a context no progress dialog can be built, so the task is cancelled and
                // onCancelled's try absorbs the missing dialog.
                if (mContext == null) {
                    cancel(true);
                } else {
                    progressDialog = ProgressDialog.show(mContext,
                            mContext.getString(R.string.set_remote_settings_title),
                            mContext.getString(R.string.set_remote_settings_message), true);
                    // The user cannot dismiss it, so the cancel listener below fires only if the
                    // dialog is cancelled from code.
                    progressDialog.setCancelable(false);
                    progressDialog.setOnCancelListener(new OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                }
            }

            @Override
            protected InsertResult doInBackground(Bridge... bridges) {
                // Only the first bridge passed to execute is sent.
                return mApp.getPlatform().addBridge(bridges[0]);
            }

            protected void onPostExecute(InsertResult insertResult) {

                // If the activity's window is already gone, dismiss throws and no dialog can be
                // shown on it, so the result is not presented.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
                // InsertResult values not listed here, such as LIMIT_EXCEEDED, show nothing and
                // leave the activity open.
                switch (insertResult) {
                case SUCCESS:
                    Toast.makeText(mContext, getString(R.string.bridge_details_add_bridge_success),
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case ERROR:
                    OVAErrorDialogs.createGenericOneButtonAlertDialog(mContext,
                            R.string.alert_update_bridge_error_title,
                            R.string.alert_update_bridge_devices_failure_summary).show();
                    break;
                case DUPLICATE_DETECTED:
                    OVADialogUtil.createDuplicateBridgeDialog(AddBridgeActivity.this, null, null);
                    break;
                }
            };

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Any failure to dismiss is ignored, as the dialog may never have been created or
                // its window may be gone.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

        }.execute(new Bridge(mBridgename.getText().toString(), mPhoneNumber.getText().toString(),
                mChairCode.getText().toString(), true, true));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        if (mAddButton != null) {
            // The chair code is not needed to enable the button; e.g. name "Team" with an empty
            // number keeps it disabled.
            boolean enabled = (mBridgename != null && mBridgename.length() > 0)
                    && (mPhoneNumber != null && mPhoneNumber.length() > 0);
            mAddButton.setEnabled(enabled);
        }
    }
}
