/*
 * Shows the user's conference bridges from the platform in a list and lets them add, edit and
 * delete bridges. Each bridge row is bound from an ObjectAdapter over the platform's bridge
 * cursor, and a footer row starts AddBridgeActivity while fewer than MAX_DEVICES bridges exist. A
 * tap on a bridge opens an edit dialog, and a long press on an editable bridge asks to confirm
 * deletion; both store the row in selectedBridge, which the dialogs and background tasks then
 * read. Edit and delete tasks call refreshDevices on success, which fetches the bridges again,
 * swaps the cursor and recomputes the footer. A 3G or Wi-Fi check comes before each remote action,
 * and a dialog is shown instead when neither is available.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.voiceapps.core.common.ObjectAdapter;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.OVAErrorDialogs;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.bt.voiceapps.ova.util.OVADialogUtil;

import java.util.Collections;
import java.util.Comparator;

public class BridgeManagerActivity extends ListActivity {
    private View footer;
    /**
     * Request code passed with the intent that opens AddBridgeActivity; the list is refetched in
     * onResume when that activity returns.
     */
    static final int REQUEST_ADD_BRIDGE = 10;
    /**
     * Bridge count at or above which the add footer is hidden.
     */
    public static final int MAX_DEVICES = 5;
    private VoiceApplication mApp;
    private ObjectAdapter<Bridge> mAdapter;
    /**
     * Row last tapped or long-pressed; the edit dialog and the delete confirmation both act on
     * this shared value, so it must be set before showEditDialog or DeleteBridgeTask runs.
     */
    private Bridge selectedBridge;
    private EditText mBridgeLabel;
    private EditText mBridgeNumber;
    private EditText mBridgeChairCode;
    private SwipeRefreshLayout swipeWrapper;
    public enum BridgeOperation {EDIT_BRIDGE, DELETE_BRIDGE}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this call
        // has to stay above the next line.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_manager_list);
        TextView header = (TextView)findViewById(R.id.device_manager_fmfm_title);
        header.setText(getString(R.string.bridge_details_title));
        mApp = (VoiceApplication) getApplication();
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                final TextView device = (TextView) view.findViewById(R.id.device_address);
                // A row whose address text reads "Add Bridge" is treated as the add row and
                // ignored here, so it can't be deleted.
                if (!device.getText().toString().equals("Add Bridge")) {
                    selectedBridge = (Bridge) mAdapter.getItem(position);
                    // Only editable bridges can be deleted; a long press on any other row does
                    // nothing.
                    if (selectedBridge.isEditable()) {
                        // Connectivity is checked here and again when the user confirms, because
                        // it can drop while the confirmation dialog is open.
                        if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                            OVADialogUtil.create8_8_2Dialog(BridgeManagerActivity.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                                        new DeleteBridgeTask().execute(selectedBridge);
                                        // The task runs asynchronously, so this footer check still
                                        // sees the count from before the delete; the refresh after
                                        // a successful delete recomputes it.
                                        setFooterVisiblility(footer);
                                    } else {
                                        OVADialogUtil.create8_8_2aDialog(BridgeManagerActivity.this, null, null);
                                    }
                                }
                            },null);
                        } else {
                            OVADialogUtil.create8_8_2aDialog(BridgeManagerActivity.this, null, null);
                        }
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                return true;
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int pos, final long id) {
                TextView device = (TextView) view.findViewById(R.id.device_address);
                // The add row launches AddBridgeActivity; every other row opens the edit dialog
                // for its bridge.
                if (device.getText().toString().equals("Add Bridge")) {
                    if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                        Intent i = new Intent(mApp.getApplicationContext(), AddBridgeActivity.class);
                        startActivityForResult(i, REQUEST_ADD_BRIDGE);
                    } else {
                        OVADialogUtil.create8_8_3_3Dialog(BridgeManagerActivity.this, null, null);
                    }
                } else {
                    if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                        // The bridge is taken from the adapter by position and stored before
                        // showEditDialog, which reads it.
                        selectedBridge = (Bridge) mAdapter.getItem(pos);
                        showEditDialog();
                    } else {
                        OVADialogUtil.create8_8_1aDialog(BridgeManagerActivity.this, null, null);
                    }
                }
            }
        });

        // The footer is added before any adapter is set on the list, and its visibility is set at
        // once from the current bridge count.
        footer = getFooter();
        getListView().addFooterView(footer);
        setFooterVisiblility(footer);
        // The adapter starts from the bridge cursor fetched here on the main thread;
        // refreshDevices later replaces it with swapCursor.
        mAdapter = new ObjectAdapter<Bridge>(this, mApp.getPlatform().getBridges(), R.layout.device_manager_list_item, false) {
            @Override
            public void bindView(View view, Context context, Bridge object) {
                TextView label = (TextView) view.findViewById(R.id.device_label);
                TextView address = (TextView) view.findViewById(R.id.device_address);
                ImageView edit = (ImageView) view.findViewById(R.id.qAndaButton);
                label.setText(object.getBridgeName());
                address.setText(object.getBridgeNumber());
                // Both branches require isChairCodeAllowed, so the icon is visible exactly when
                // the chair code is allowed, whatever isEditable returns.
                edit.setVisibility(
                        (object.isEditable() && object.isChairCodeAllowed()) ||
                                (!object.isEditable() && object.isChairCodeAllowed()) ? View.VISIBLE : View.INVISIBLE);
            }
        };
        // Without a network only a warning is shown; the list is still built from whatever the
        // platform returns.
        if(!NetworkUtil.is3GNetworkAvailable(getApplicationContext()) && !NetworkUtil.isWifiNetworkAvailable(getApplicationContext())){
            OVADialogUtil.create8_8_3_3Dialog(BridgeManagerActivity.this, null, null);
        }
        // Initialise the SwipeRefreshLayout
        swipeWrapper = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_devices_wrapper);
        // All four colours of the refresh spinner are the same.
        swipeWrapper.setColorScheme(R.color.darkpurple, R.color.darkpurple, R.color.darkpurple, R.color.darkpurple);
        swipeWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads the list without a progress dialog, since
                // refreshDevices skips the dialog while the layout is refreshing.
                refreshDevices();
            }
        });
    }

    private void setFooterVisiblility(View footer) {
        // Example: with 5 bridges, 5 >= 5 and the add footer is hidden; with 4 it is shown.
        if (mApp.getPlatform().getBridges().makeList().size() >= MAX_DEVICES) {
            footer.setVisibility(View.GONE);
        } else {
            // Shows add bridge button when bridge total below 5
            footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshDevices only starts a background fetch, so the adapter is set here first with its
        // current cursor and the fresh cursor is swapped in when the fetch ends.
        refreshDevices();
        setListAdapter(mAdapter);
    }

    /**
     * Builds the add row from the same layout as a bridge row: the label is hidden, the address
     * shows the add-bridge text in medium type, and the edit icon is hidden.
     */
    private View getFooter(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.device_manager_list_item, null);
        TextView label = (TextView)footer.findViewById(R.id.device_label);
        label.setText("");
        label.setVisibility(View.GONE);
        TextView address = (TextView)footer.findViewById(R.id.device_address);
        address.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        address.setText(getString(R.string.button_add_bridge));
        address.setTag(getString(R.string.button_add_bridge));
        ImageView edit = (ImageView)footer.findViewById(R.id.qAndaButton);
        edit.setVisibility(View.INVISIBLE);
        return footer;
    }

    /**
     * Reloads the bridge cursor off the main thread and then updates the adapter, the refresh
     * spinner and the footer on the main thread.
     */
    private void refreshDevices() {
        new AsyncTask<Void, Void, ObjectCursor<Bridge>>() {
            private ProgressDialog progressDialog;
            private boolean cancelled;
            @Override
            protected ObjectCursor<Bridge> doInBackground(Void... platform) {
                return mApp.getPlatform().getBridges();
            }

            @Override
            protected void onPreExecute() {
                // No dialog is created during a swipe refresh. progressDialog then stays null, so
                // onPostExecute checks it for null before dismissing it.
                if(swipeWrapper == null || !swipeWrapper.isRefreshing()) {
                    String dialogTitle = getString(R.string.alert_update_bridge_title);
                    String dialogSummary = getString(R.string.alert_fetch_bridge_summary);
                    Log.d("BTVoiceApps", dialogSummary);
                    progressDialog = ProgressDialog.show(BridgeManagerActivity.this, dialogTitle, dialogSummary, true);
                    progressDialog.setCancelable(true);
                    // A cancel only closes the dialog and sets the flag; the fetch itself keeps
                    // running.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Log.d("BTVoiceApps", "User cancelled adding new bridge device.");
                            cancelled = true;
                        }
                    });
                }
            }

            @Override
            protected void onPostExecute(ObjectCursor<Bridge> result) {
                try{
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch(IllegalArgumentException e){
                    // If dismissing throws IllegalArgumentException, the method returns early,
                    // leaving the spinner running and the old cursor in place.
                    return;
                }
                if (swipeWrapper != null) {
                    swipeWrapper.setRefreshing(false);
                }
                // swapCursor replaces the adapter's data with the newly fetched bridges, and the
                // footer is then recomputed from the platform's bridge list.
                mAdapter.swapCursor(result);
                setFooterVisiblility(footer);

            }
        }.execute();
    }

    /**
     * Verifies bridge details entered by user for correct format and range.
     *
     * @return boolean status for the valid/invalid check.
     */
    public boolean fieldsAreValid(String deviceName, String deviceNumber, String qAndAFieldEntry) {
        // Checks run in order and only the first failure shows a dialog. Example: name "Team" with
        // an empty number shows the generic error and returns false, without the E164 or
        // chair-code checks.
        boolean formValid = false;
        if ((deviceNumber.equals("")) ||
                (deviceName.equals(""))) {
            OVAErrorDialogs.createGenericOneButtonAlertDialog(this,
                    R.string.bridge_controls_save_controls_error_dialog_title,
                    R.string.bridge_details_add_bridge_error_dialog_message).show();
        } else if (!DialingRuleFactory.matchesDialRule(this, deviceNumber, DialingRuleFactory.E164)) {
            OVADialogUtil.create8_8_3_2Dialog(BridgeManagerActivity.this, null, null);
        } else if (!DialingRuleFactory.isAcceptableBridgeCode(qAndAFieldEntry)) {
            OVADialogUtil.create8_8_3_1Dialog(BridgeManagerActivity.this, null, null);
        } else {
            formValid = true;
        }
        return formValid;
    }

    /**
     * Fills the dialog fields from selectedBridge, so it must only be called after a row has been
     * chosen.
     */
    private void showEditDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.edit_bridge_dialog, (ViewGroup) findViewById(R.id.edit_bridge_dialog_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mBridgeLabel = (EditText) dialoglayout.findViewById(R.id.edit_bridge_label_text_box);
        mBridgeNumber = (EditText) dialoglayout.findViewById(R.id.edit_bridge_number_text_box);
        mBridgeChairCode = (EditText) dialoglayout.findViewById(R.id.edit_bridge_chair_code_text_box);
        mBridgeLabel.setText(selectedBridge.getBridgeName());
        mBridgeNumber.setText(selectedBridge.getBridgeNumber());
        mBridgeChairCode.setText(selectedBridge.getChaircode());
        // Name and number are locked for non-editable bridges, and the chair code is locked when
        // it is not allowed, but the values are still read back on OK.
        if (!selectedBridge.isEditable()) {
            mBridgeLabel.setEnabled(false);
            mBridgeNumber.setEnabled(false);
        }
        if (!selectedBridge.isChairCodeAllowed())
            mBridgeChairCode.setEnabled(false);
        builder.setTitle("Edit Bridge");
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int arg1) {
                if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                    String newNumber = mBridgeNumber.getText().toString();
                    String newLabel = mBridgeLabel.getText().toString();
                    String newChairCode = mBridgeChairCode.getText().toString();
                    // On invalid input fieldsAreValid has already shown its error dialog, and the
                    // edit dialog is dismissed.
                    if (fieldsAreValid(newLabel, newNumber, newChairCode)) {
                        // A task is started only when at least one field differs from the stored
                        // bridge; unchanged values start no task.
                        if (!newLabel.equals(selectedBridge.getBridgeName()) ||
                                !newNumber.equals(selectedBridge.getBridgeNumber()) ||
                                !newChairCode.equals(selectedBridge.getChaircode())) {
                            // The new bridge keeps the editable and chair-code flags of the
                            // original, so the dialog cannot change them.
                            Bridge newBridge = new Bridge(newLabel, newNumber, newChairCode, selectedBridge.isEditable(), selectedBridge.isChairCodeAllowed());

                            new EditBridgeTask() {
                            }.execute(selectedBridge, newBridge);
                            dialog.dismiss();
                        }
                    } else
                        dialog.dismiss();
                } else {
                    OVADialogUtil.create8_8_1aDialog(BridgeManagerActivity.this, null, null);
                }
            }
        });

        // A delete button is offered only for editable bridges, matching the long-press rule.
        if (selectedBridge.isEditable()) {
            builder.setNegativeButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int arg1) {
                    if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                        OVADialogUtil.create8_8_2Dialog(BridgeManagerActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (NetworkUtil.is3GNetworkAvailable(getApplicationContext()) || NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) {
                                    new DeleteBridgeTask().execute(selectedBridge);
                                    setFooterVisiblility(footer);
                                } else {
                                    OVADialogUtil.create8_8_2aDialog(BridgeManagerActivity.this, null, null);
                                }
                            }
                        },null);
                    } else {
                        OVADialogUtil.create8_8_2aDialog(BridgeManagerActivity.this, null, null);
                    }
                }
            });
        }
        builder.setView(dialoglayout);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Saves an edited bridge from a parameter pair (old, new) and reports the platform's
     * InsertResult.
     */
    private class EditBridgeTask extends AsyncTask<Bridge, Void, InsertResult> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    BridgeManagerActivity.this,
                    getString(R.string.alert_update_bridge_title),
                    getString(R.string.alert_update_bridge_summary),
                    true);
        }

        boolean editDevice = false;

        @Override
        protected InsertResult doInBackground(Bridge... params) {
            // An unchanged name is treated as the same bridge and modified in place. Example:
            // renaming "A" to "B" instead removes "A", then adds "B", and adds "A" back if adding
            // "B" does not succeed.
            if (params[0].getBridgeName().equals(params[1].getBridgeName())) {
                return mApp.getPlatform().modifyBridge(params[1]) ? InsertResult.SUCCESS : InsertResult.ERROR;
            }
            // If the remove fails, nothing is added and the result is ERROR. If the remove
            // succeeds but the add fails, the old bridge is added back.
            if (!mApp.getPlatform().removeBridge(params[0])) {
                return InsertResult.ERROR;
            }
            // If successful, add modified bridge.
            InsertResult result = mApp.getPlatform().addBridge(params[1]);
            if (result != InsertResult.SUCCESS) {
                mApp.getPlatform().addBridge(params[0]);
            }
            // The result of adding the new bridge is returned even when the old bridge was
            // restored, so the user still sees the failure dialog.
            return result;
        }

        @Override
        protected void onPostExecute(InsertResult insertResult) {
            try {
                // Any exception from dismiss is ignored so that the result below is still
                // reported.
                progressDialog.dismiss();
            } catch (Exception ignored) { }
            super.onPostExecute(insertResult);
            if (insertResult == InsertResult.SUCCESS) {
                Toast.makeText(BridgeManagerActivity.this, getString(R.string.bridge_details_edit_bridge_success), Toast.LENGTH_LONG).show();
                // The list is reloaded only after a successful save; on failure the current list
                // stays as it was.
                refreshDevices();
            } else {
                OVAErrorDialogs.createGenericOneButtonAlertDialog(BridgeManagerActivity.this,
                        R.string.alert_update_bridge_error_title,
                        R.string.alert_update_bridge_devices_failure_summary).show();
            }
        }

        /**
         * Orders bridges so that non-editable ones come before editable ones, and editable ones by
         * name ignoring case. Example: editable "beta" and "Alpha" sort as "Alpha", "beta".
         */
        public void sortByDeviceLabel(ObjectCursor<Bridge> result) {
            Comparator<Bridge> comparator = new Comparator<Bridge>() {
                @Override
                public int compare(Bridge object1, Bridge object2) {
                    if (!object1.isEditable())
                        return -1;
                    else if (!object2.isEditable())
                        return 1;
                    else
                        return (object1.getBridgeName()).compareToIgnoreCase(object2.getBridgeName());
                }
            };
            Collections.sort(result.makeList(), comparator);
        }
    }

    /**
     * Removes a single bridge (the first parameter) and reports whether the platform accepted the
     * removal.
     */
    private class DeleteBridgeTask extends AsyncTask<Bridge, Void, Boolean> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    BridgeManagerActivity.this,
                    getString(R.string.alert_delete_bridge_title),
                    getString(R.string.alert_delete_bridge_summary),
                    true);
        }

        @Override
        protected Boolean doInBackground(Bridge... params) {
            return mApp.getPlatform().removeBridge(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            // A null result is treated as a failure, the same as false.
            if (aBoolean != null && aBoolean) {
                Toast.makeText(BridgeManagerActivity.this, getString(R.string.bridge_details_delete_bridge_success), Toast.LENGTH_LONG).show();
                // Reloading after a successful delete also updates the footer, which can reappear
                // once the count falls below MAX_DEVICES.
                refreshDevices();
            } else {
                OVAErrorDialogs.createGenericOneButtonAlertDialog(BridgeManagerActivity.this,
                        R.string.alert_update_bridge_error_title,
                        R.string.alert_update_bridge_devices_failure_summary).show();
            }
        }
    }
}
