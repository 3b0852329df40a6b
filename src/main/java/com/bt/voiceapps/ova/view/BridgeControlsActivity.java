/*
 * Shows and edits the nine conference-bridge control values that the voice platform stores. On
 * create, a background task loads the controls, then updateEditTexts fills the nine boxes and
 * disables any box whose lock flag is 1. Save copies the boxes back into mControls, rejects
 * duplicates and sends them through UpdateBridgeControlsTask. Restore asks for confirmation,
 * stores freshly built defaults and then pulls company defaults from the server. Both buttons
 * first require a 3G or Wi-Fi connection, and both end by reading the controls back from the
 * platform so the boxes match what was stored.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.OVAErrorDialogs;
import com.bt.voiceapps.ova.util.BespokeCompanyValues;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;

public class BridgeControlsActivity extends Activity {

    /**
     * Application object, cast in onCreate; its platform does every load and store of the
     * controls.
     */
    private VoiceApplication mApp;
    /**
     * Controls being shown. The load task at the end of onCreate sets this, every updateEditTexts
     * call replaces it, and the save button overwrites its fields from the boxes before sending
     * it.
     */
    private ConferenceControls mControls;
    private EditText auto_volume_editText, mute_me_editText, roll_call_editText, participant_count_editText, mute_participants_editText,
            record_conference_editText, lock_conference_editText, stop_announcement_editText, end_conference_editText;
    private Button saveControlsBtn, restoreDefaultsBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, since Android rejects
        // window features requested after content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bridge_controls);

        // Keeps the soft keyboard hidden when the screen opens, until the user taps a box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mApp = (VoiceApplication) getApplicationContext();

        auto_volume_editText = (EditText)findViewById(R.id.automatic_volume_text_box);
        mute_me_editText = (EditText)findViewById(R.id.mute_me_text_box);
        roll_call_editText = (EditText)findViewById(R.id.roll_call_text_box);
        participant_count_editText = (EditText)findViewById(R.id.participant_count_text_box);
        mute_participants_editText = (EditText)findViewById(R.id.mute_participants_text_box);
        record_conference_editText = (EditText)findViewById(R.id.record_conference_text_box);
        lock_conference_editText = (EditText)findViewById(R.id.lock_conference_text_box);
        stop_announcement_editText = (EditText)findViewById(R.id.stop_announcement_text_box);
        end_conference_editText = (EditText)findViewById(R.id.end_conference_text_box);

        restoreDefaultsBtn = (Button)findViewById(R.id.restore_bridge_controls_button);
        saveControlsBtn = (Button)findViewById(R.id.save_bridge_controls_button);

        saveControlsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Context context = BridgeControlsActivity.this.getApplicationContext();

                // With neither mobile data nor Wi-Fi the platform cannot be reached, so only the
                // connection dialog is shown and nothing is changed.
                if(!NetworkUtil.is3GNetworkAvailable(context) && !NetworkUtil.isWifiNetworkAvailable(context)) {
                    OVADialogUtil.create8_1_2Dialog(BridgeControlsActivity.this, null, null);
                } else {

                    // The box text is written into the shared mControls object before the
                    // duplicate check, so a rejected save still leaves the typed values in
                    // mControls.
                    mControls.automaticVolume = auto_volume_editText.getText().toString();
                    mControls.muteMe = mute_me_editText.getText().toString();
                    mControls.rollCall = roll_call_editText.getText().toString();
                    mControls.participantCount = participant_count_editText.getText().toString();
                    mControls.muteParticipants = mute_participants_editText.getText().toString();
                    mControls.recordConference = record_conference_editText.getText().toString();
                    mControls.lockConference = lock_conference_editText.getText().toString();
                    mControls.stopAnnouncement = stop_announcement_editText.getText().toString();
                    mControls.endConference = end_conference_editText.getText().toString();

                    // When hasDuplicateControl reports a clash, only an error dialog is shown and
                    // nothing is sent to the platform.
                    if(mControls.hasDuplicateControl()){
                        OVAErrorDialogs.createGenericOneButtonAlertDialog(BridgeControlsActivity.this, R.string.bridge_controls_save_controls_error_dialog_title, R.string.bridge_controls_duplicate_controls_error_dialog_message).show();
                    } else {
                        // setContext must come before execute, because onPreExecute uses that
                        // context to show the progress dialog.
                        new UpdateBridgeControlsTask().setContext(BridgeControlsActivity.this).execute();
                    }
                }
            }});

        restoreDefaultsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Context context = BridgeControlsActivity.this.getApplicationContext();

                if(!NetworkUtil.is3GNetworkAvailable(context) && !NetworkUtil.isWifiNetworkAvailable(context)) {
                    OVADialogUtil.create8_1_2Dialog(BridgeControlsActivity.this, null, null);
                } else {

                    // Runs only when the user confirms the restore dialog; the restore itself
                    // happens in the task below.
                    View.OnClickListener okClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncTask<ConferenceControls, Void, InsertResult>() {
                                private ProgressDialog progressDialog;

                                @Override
                                protected void onPreExecute() {
                                    // Indeterminate dialog that the user may cancel. Cancelling
                                    // only hides it: the background work still runs, and
                                    // onPostExecute still dismisses it.
                                    progressDialog = ProgressDialog.show(BridgeControlsActivity.this,
                                            BridgeControlsActivity.this.getApplicationContext().getString(R.string.alert_update_bridge_controls_title),
                                            BridgeControlsActivity.this.getApplicationContext().getString(R.string.alert_update_bridge_controls_summary),
                                            true);
                                    progressDialog.setCancelable(true);
                                }

                                @Override
                                protected InsertResult doInBackground(ConferenceControls... arg0) {
                                    // The flag is set before anything is stored, so it ends up
                                    // true even when the platform refuses the defaults.
                                    Preferences.setBooleanPreference(BridgeControlsActivity.this.getApplicationContext(), "preference_first_company_defaults_run", true);
                                    ConferenceControls controls = new ConferenceControls();
                                    // Builds the default control set locally; the platform stores
                                    // it only through the next call.
                                    controls.makeDefaultBridgeControls(BridgeControlsActivity.this.getApplicationContext());
                                    // A refused store returns null, which onPostExecute treats as
                                    // failure, and the company defaults fetch below is then
                                    // skipped.
                                    if (!BridgeControlsActivity.this.mApp.getPlatform().modifyBridgeControls(controls)) {
                                        return null;
                                    }

                                    final String companyName = BridgeControlsActivity.this.mApp.getPlatform().getStringSetting(VoicePlatformSetting.CUSTOMER_NAME);
                                    // Fetches company-specific defaults for the customer name held
                                    // by the platform. Its result is not checked, so success is
                                    // reported as soon as the platform store has passed.
                                    BespokeCompanyValues.getDefaultsFromServer(BridgeControlsActivity.this.mApp, companyName);

                                    // Reports success once the defaults were stored; a null
                                    // result means the platform did not store them.
                                    return InsertResult.SUCCESS;
                                }

                                @Override
                                protected void onPostExecute(InsertResult result) {
                                    super.onPostExecute(result);

                                    // Any result other than SUCCESS, including the null from a
                                    // refused store, dismisses the progress dialog and shows the
                                    // failure dialog.
                                    if (result != InsertResult.SUCCESS) {
                                        progressDialog.dismiss();
                                        OVAErrorDialogs.createGenericOneButtonAlertDialog(BridgeControlsActivity.this, R.string.alert_update_bridge_error_title, R.string.alert_update_bridge_controls_failure_summary).show();
                                        return;
                                    }

                                    // The Handler is created here on the UI thread, so its
                                    // runnable also runs there and may touch the text boxes.
                                    Handler handler = new Handler();
                                    // Waits 1500 ms before reading the controls back, and only
                                    // then removes the progress dialog, so the dialog stays up
                                    // through the pause.
                                    handler.postDelayed(new Runnable(){
                                        @Override
                                        public void run() {
                                            BridgeControlsActivity.this.updateEditTexts();
                                            progressDialog.dismiss();
                                        }
                                    }, 1500);

                                }

                            }.execute(mControls);
                        }
                    };

                    OVADialogUtil.create8_9_1Dialog(BridgeControlsActivity.this, okClick, null);
                }
            }});

        // Initial load: the platform is queried off the UI thread while VisibleProgressAsyncTask
        // shows the progress dialog configured below.
        new VisibleProgressAsyncTask<Void, Void, ConferenceControls>() {
            @Override
            protected ConferenceControls doInBackground(Void... params) {
                ConferenceControls controls = BridgeControlsActivity.this.mApp.getPlatform().getBridgeControls();
                return controls;
            }

            @Override
            protected void onPostExecute(ConferenceControls result) {
                super.onPostExecute(result);
                mControls = result;
                // updateEditTexts fetches the controls from the platform again, so the result
                // assigned just above is replaced at once.
                updateEditTexts();
            }
        }.setProgressDialog(this, getString(R.string.alert_update_bridge_controls_title), getString(R.string.alert_update_bridge_controls_summary)).execute();
    }

    /**
     * Saves the edited bridge controls to the platform while showing a progress dialog.
     */
    private class UpdateBridgeControlsTask extends AsyncTask<Void, Void, Boolean>{

        /**
         * Activity used for the dialogs and the toast; it must be set through setContext before
         * execute.
         */
        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Set to true when the user cancels the progress dialog.
         */
        private boolean cancelled;

        public UpdateBridgeControlsTask setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Sends mControls as the save button filled it; runs off the UI thread because it goes
            // to the platform.
            return mApp.getPlatform().modifyBridgeControls(mControls);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context,
                    context.getString(R.string.alert_update_bridge_controls_title),
                    context.getString(R.string.alert_update_bridge_controls_summary), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelled = true;
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Any exception from dismissing the dialog is only printed, so the outcome is still
            // reported below.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null Boolean counts as failure, the same as false, and the null check keeps it
            // from being unboxed.
            if(result != null && result){
                //toast displaying success message
                Toast.makeText(context, context.getString(R.string.bridge_controls_save_controls_success), Toast.LENGTH_LONG).show();
                // Reloads from the platform so the boxes show what was actually stored.
                updateEditTexts();
            } else {
                OVAErrorDialogs.createGenericOneButtonAlertDialog(context, R.string.alert_update_bridge_error_title, R.string.alert_update_bridge_controls_failure_summary).show();
            }

        }

    }

    /**
     * Reads the current controls from the platform on the calling thread, stores them in mControls
     * and copies each of the nine values into its box.
     */
    private void updateEditTexts() {
        mControls = mApp.getPlatform().getBridgeControls();

        auto_volume_editText.setText(mControls.automaticVolume);
        mute_me_editText.setText(mControls.muteMe);
        roll_call_editText.setText(mControls.rollCall);
        participant_count_editText.setText(mControls.participantCount);
        mute_participants_editText.setText(mControls.muteParticipants);
        record_conference_editText.setText(mControls.recordConference);
        lock_conference_editText.setText(mControls.lockConference);
        stop_announcement_editText.setText(mControls.stopAnnouncement);
        end_conference_editText.setText(mControls.endConference);

        // A control whose lock flag is exactly 1 is shown but cannot be edited; any other value,
        // such as 0, leaves it editable. For example, rollCallLocked = 1 disables the roll call
        // box.
        auto_volume_editText.setEnabled(mControls.automaticVolumeLocked != 1);
        mute_me_editText.setEnabled(mControls.muteMeLocked != 1);
        roll_call_editText.setEnabled(mControls.rollCallLocked != 1);
        participant_count_editText.setEnabled(mControls.participantCountLocked != 1);
        mute_participants_editText.setEnabled(mControls.muteParticipantsLocked != 1);
        record_conference_editText.setEnabled(mControls.recordConferenceLocked != 1);
        lock_conference_editText.setEnabled(mControls.lockConferenceLocked != 1);
        stop_announcement_editText.setEnabled(mControls.stopAnnouncementLocked != 1);
        end_conference_editText.setEnabled(mControls.endConferenceLocked != 1);

    }

}
