/*
 * An Android list screen that shows the platform's alert destinations and lets the user change
 * which notification features each one has, clear them, delete them or add new ones. onCreate
 * picks a layout from the stored "pref_in_setup" flag and wires the list and buttons. onResume and
 * pull-to-refresh load the alerts in the background. Each successful platform call swaps a fresh
 * getAlerts() result into the adapter, and each failure shows a dialog managed by id. In setup
 * mode the screen hands off in turn to AddEmailDeviceActivity, the voicemail PIN dialog and
 * AddBridgeActivity. It then marks first-time setup complete and opens the dialer.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.core.common.ObjectAdapter;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatformSetting;
import com.bt.voiceapps.core.common.model.Alert;
import com.bt.voiceapps.core.common.model.InsertResult;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.util.VisibleProgressAsyncTask;

public class DeviceAlertSettingsActivity extends ListActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Ids for showDialog; onCreateDialog builds the dialog for each one. Android's managed-dialog
	 * mechanism builds each id once and reuses it on later calls.
	 */
	private static final int DIALOG_REMOVE_ALERT = 1;
	private static final int DIALOG_DELETE_DEVICE_ALERT = 2;
	private static final int DIALOG_UPDATE_DEVICE_ALERT = 3;
	private static final int DIALOG_REFRESH_ERROR_ALERT = 4;
	private static final int DIALOG_MAXIMUM_DEVICES_REACHED_ALERT = 5;
	/**
	 * Request codes for startActivityForResult that onActivityResult branches on. They share
	 * numbers with the dialog ids, but the two sets are never compared with each other.
	 */
	private static final int REQUEST_CODE_ADD_EMAIL = 1;
	private static final int REQUEST_CODE_ADD_BRIDGE = 2;

    private VoiceApplication mApp;
    /**
     * Set from "pref_in_setup", which defaults to true, so a missing preference counts as setup
     * mode. It chooses the layout, the button labels, the dialog buttons and what back does.
     * onActivityResult reads it again.
     */
    private boolean mInSetup = false;
    private SwipeRefreshLayout swipeWrapper;
    private Context mContext;

    /**
     * The single list model. Every successful load, edit or delete replaces its contents through
     * swapCursor with a new getAlerts() result instead of patching rows.
     */
    protected ObjectAdapter<Alert> mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android throws when
        // content is already set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mInSetup = OVAPreferences.getBooleanPreference(this, "pref_in_setup", true);

        // The setup and normal layouts use different ids for the swipe wrapper, so each branch
        // looks up its own. The setup layout must also contain saveAndContinueButton, which is
        // used further down.
        if (mInSetup) {
            setContentView(R.layout.setup_alert_settings_list);
            swipeWrapper = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_alert_ftsu_wrapper);
        } else {
            setContentView(R.layout.alert_settings_list);
            swipeWrapper = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_alert_wrapper);
        }


        swipeWrapper.setColorScheme(R.color.darkpurple, R.color.darkpurple, R.color.darkpurple, R.color.darkpurple);
        // A pull gesture starts a silent reload; refreshAlerts is also what turns the spinner off
        // again.
        swipeWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAlerts();
            }
        });

        mApp = (VoiceApplication) getApplication();
        mContext = this;

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setClickable(true);
        getListView().setLongClickable(true);

        // The adapter starts from a synchronous getAlerts() call. Each row shows the alert's
        // address and a comma-joined summary of its enabled features.
        mListAdapter = new ObjectAdapter<Alert>(this, mApp.getPlatform().getAlerts(), R.layout.alert_settings_list_item, true) {
            @Override
            public void bindView(View view, Context context, Alert alert) {
                TextView alertName = (TextView) view.findViewById(R.id.name);
                TextView alertDescription = (TextView) view.findViewById(R.id.alerts);
                alertName.setText(alert.getAddress());
                alertDescription.setText(getAlertDescription(alert));
            }
        };

        setListAdapter(mListAdapter);

        TextView addNotificationButton = (TextView) findViewById(R.id.add_notification_title);
        addNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline means neither 3G nor Wi-Fi is available. In setup, the listener handed
                // over clears the setup flag, starts this package's DIALER action with NEW_TASK
                // and CLEAR_TOP, and finishes. Outside setup, create8_6_1aDialog gets no
                // listeners.
                if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
                    if (mInSetup) {
                        OVADialogUtil.create2_5aDialog(DeviceAlertSettingsActivity.this, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                OVAPreferences.setBooleanPreference(DeviceAlertSettingsActivity.this, "pref_in_setup", false);
                                Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        }, null);
                    } else {
                        OVADialogUtil.create8_6_1aDialog(DeviceAlertSettingsActivity.this, null, null);
                    }
                } else {
                    // The add button refuses once the list holds 10 or more entries. For example,
                    // a count of 10 is greater than 9, so the limit dialog appears and
                    // AddEmailDeviceActivity is not started.
                    if (mListAdapter.getCount()>9) {
                        showDialog(DIALOG_MAXIMUM_DEVICES_REACHED_ALERT);
                    } else {
                        Intent i_email = new Intent(mApp.getApplicationContext(), AddEmailDeviceActivity.class);
                        startActivityForResult(i_email, REQUEST_CODE_ADD_EMAIL);
                    }
                }
            }
        });

        // The Save and Continue button exists only in setup mode. It moves on to the PIN step when
        // online, and offers the offline exit to the dialer otherwise.
        if (mInSetup) {
            addNotificationButton.setText(getString(R.string.btn_setup_add_notification));
            Button mNextButton = (Button) findViewById(R.id.saveAndContinueButton);
            mNextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
						OVADialogUtil.create2_5aDialog(DeviceAlertSettingsActivity.this, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								OVAPreferences.setBooleanPreference(DeviceAlertSettingsActivity.this, "pref_in_setup", false);
								Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						}, null);
					} else {
						showInSetupVoicemailPINDialog();
					}
				}
			});

            // Show dialog to ftsu user if first time
            boolean showFTSUDialog = OVAPreferences.getBooleanPreference(this, "PREF_SETUP_CONFIRMATION_DIALOG_NOTIFICATIONS", true);

            // Runs only while the confirmation preference is unset or true. The dialog is posted
            // 100 ms later on the main thread, and its listener repeats the same online check
            // before starting the PIN step.
            if (showFTSUDialog) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OVADialogUtil.create2_7Dialog(DeviceAlertSettingsActivity.this, null, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
									OVADialogUtil.create2_5aDialog(DeviceAlertSettingsActivity.this, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											OVAPreferences.setBooleanPreference(DeviceAlertSettingsActivity.this, "pref_in_setup", false);
											Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
											i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
											finish();
										}
									}, null);
								} else {
									showInSetupVoicemailPINDialog();
								}
							}
						});
                    }
                }, 100);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Perform the first refresh. Subsequent refreshes will be done via the
        // pull-to-refresh gesture.
        new VisibleProgressAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Simple heuristic to check for network connectivity
                return (mApp.getPlatform().getAlerts() != null);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    mListAdapter.swapCursor(mApp.getPlatform().getAlerts());
                } else {
                    showDialog(DIALOG_REFRESH_ERROR_ALERT);
                }
            }

        }.setProgressDialog(this, getString(R.string.alert_refresh_devices_title), getString(R.string.alert_refresh_devices_summary)).execute();
    }

    /**
     * Same load as onResume but without a progress dialog, because the swipe spinner already shows
     * that work is in progress.
     */
    private void refreshAlerts() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Simple heuristic to check for network connectivity
                return (mApp.getPlatform().getAlerts() != null);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    mListAdapter.swapCursor(mApp.getPlatform().getAlerts());
                } else {
                    showDialog(DIALOG_REFRESH_ERROR_ALERT);
                }
                // Clears the spinner on both success and failure. Without it the pull-to-refresh
                // indicator would keep spinning.
                swipeWrapper.setRefreshing(false);
            }

        }.execute();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Read again on return so the branch below uses the stored value rather than the one read
        // in onCreate.
        mInSetup = OVAPreferences.getBooleanPreference(this, "pref_in_setup", true);

		switch (requestCode) {
			case REQUEST_CODE_ADD_EMAIL:
				// After an email is added, setup continues to the PIN step, or offers the offline
				// exit. Outside setup nothing happens here, and onResume refreshes the list.
				if (resultCode == RESULT_OK && mInSetup) {
					if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
						OVADialogUtil.create2_5aDialog(DeviceAlertSettingsActivity.this, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								OVAPreferences.setBooleanPreference(DeviceAlertSettingsActivity.this, "pref_in_setup", false);
								Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						}, null);
					} else {
						showInSetupVoicemailPINDialog();
					}
				}

				break;

			case REQUEST_CODE_ADD_BRIDGE:
				// The bridge step's result code is not checked. In setup, any return finishes
				// first-time setup.
				if (mInSetup) {
					new VisibleProgressAsyncTask<Void, Void, InsertResult>() {
						@Override
						protected void onPostExecute(InsertResult insertResult) {
							super.onPostExecute(insertResult);

							// The dialer is started and this screen finished whatever InsertResult
							// the setting call returned.
							Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
                            finish();
						}

						@Override
						protected InsertResult doInBackground(Void... params) {
							// Clears the local setup flag and records FIRST_TIME_SETUP_COMPLETE on
							// the platform, off the main thread, before navigation.
							OVAPreferences.setBooleanPreference(DeviceAlertSettingsActivity.this, "pref_in_setup", false);
							return mApp.getPlatform().setBooleanSetting(VoicePlatformSetting.FIRST_TIME_SETUP_COMPLETE, true);
						}
					}.setProgressDialog(this, getString(R.string.set_remote_settings_title),
                            getString(R.string.set_remote_settings_message)).execute();
				}
				break;
		}
	}

	/**
	 * Both branches end in AddBridgeActivity with REQUEST_CODE_ADD_BRIDGE. When the PIN
	 * confirmation preference is unset or true, that launch waits for the PIN dialog's onComplete
	 * callback.
	 */
	private void showInSetupVoicemailPINDialog() {
		boolean showVoicemailPinDialog = OVAPreferences.getBooleanPreference(mContext, "PREF_SETUP_CONFIRMATION_DIALOG_VOICEMAIL_PIN",true);

		if (showVoicemailPinDialog){
			VoicemailPINDialog pinDialog = new VoicemailPINDialog(this, new VoicemailPINDialog.OnCompleteListener() {
				@Override
				public void onComplete() {
					Intent i_email = new Intent(mApp.getApplicationContext(), AddBridgeActivity.class);
					startActivityForResult(i_email, REQUEST_CODE_ADD_BRIDGE);
				}
			});
			pinDialog.showInSetupVoicemailPinDialog(null,null);
		}else{
			Intent i_email = new Intent(mApp.getApplicationContext(), AddBridgeActivity.class);
			startActivityForResult(i_email, REQUEST_CODE_ADD_BRIDGE);
		}
	}
    /**
     * Builds the row summary in a fixed order: voicemail, transcriptions, attach audio. For
     * example, an alert with voicemail and attach audio gives the voicemail string, a comma and
     * space, and the attach string. An alert with none of the three gives alerts_none.
     */
    private String getAlertDescription(Alert alert) {
        StringBuffer buffer = new StringBuffer();

        if (alert.hasFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL)) {
            if (buffer.length() > 0)
                buffer.append(", ");
            buffer.append(mContext.getString(R.string.alert_voicemail));
        }

        if (alert.hasFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY)) {
            if (buffer.length() > 0)
                buffer.append(", ");
            buffer.append(mContext.getString(R.string.alert_transcriptions));
        }

        if (alert.hasFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT)) {
            if (buffer.length() > 0)
                buffer.append(", ");
            buffer.append(mContext.getString(R.string.alert_attachvm_option));
        }

        return buffer.length() > 0 ? buffer.toString() : mContext.getString(R.string.alerts_none);
    }

    @Override
    public void onBackPressed() {
        // In setup, back leaves this screen and returns to FindMeFirstActivity with CLEAR_TOP, so
        // activities above it are removed. The default back handling is skipped.
        if (mInSetup) {
            this.finish();
            Intent intent = new Intent(this, FindMeFirstActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    private void showInSetupDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.setup_add_notifications_title)
                .setMessage(R.string.setup_add_notifications_message).setCancelable(false).
                setNegativeButton(R.string.btn_skipStep, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showInSetupVoicemailPINDialog();
                        dialog.cancel();
                    }
                }).
                setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                create();
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog's checkbox listener changes this same Alert object directly; the positive
        // button then sends it to modifyAlert.
        final Alert selectedAlert = (Alert) parent.getAdapter().getItem(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(selectedAlert.getAddress());

        // Setup mode labels the button Save and Continue, otherwise OK. Both save the edited
        // features and reload the list on success, or show the update error dialog on failure.
        builder.setPositiveButton(mInSetup ? R.string.btn_saveAndContinue : R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
                    if (mInSetup) {
                        OVADialogUtil.create2_5aDialog(DeviceAlertSettingsActivity.this, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                OVAPreferences.setBooleanPreference(DeviceAlertSettingsActivity.this, "pref_in_setup", false);
                                Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        }, null);
                    } else {
                        OVADialogUtil.create8_6_1aDialog(DeviceAlertSettingsActivity.this, null, null);
                    }
                } else {
                    new VisibleProgressAsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return mApp.getPlatform().modifyAlert(selectedAlert);
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if (success) {
                                mListAdapter.swapCursor(mApp.getPlatform().getAlerts());
                            } else {
                                showDialog(DIALOG_UPDATE_DEVICE_ALERT);
                            }
                        }

                    }.setProgressDialog(DeviceAlertSettingsActivity.this, getString(R.string.alert_update_devices_title),
                            getString(R.string.alert_update_devices_summary)).execute();
                }
            }
        });
        // In setup there is no Cancel button, and touches outside are ignored further down, so
        // only the positive button or the back key closes the dialog.
        if (!mInSetup) {
            builder.setNegativeButton(R.string.btn_cancel, null);
        }

        // Initial checkbox states. Index 0 is voicemail, 1 is transcriptions and 2 is attach
        // audio; this order must match the item labels and the switch cases on which.
        final boolean[] featureStates = new boolean[] { selectedAlert.hasFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL),
                selectedAlert.hasFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY),
                selectedAlert.hasFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT) };

        builder.setMultiChoiceItems(new CharSequence[] { getString(R.string.alert_voicemail), getString(R.string.alert_transcriptions),
                getString(R.string.alert_attachvm_option) }, featureStates, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Adds or removes the feature for the toggled row on the Alert, then applies the
                // attachment rule below.
                if (isChecked) {
                    switch (which) {
                        case 0:
                            selectedAlert.addFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
                            break;
                        case 1:
                            selectedAlert.addFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
                            break;
                        case 2:
                            selectedAlert.addFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
                            break;
                    }
                } else {
                    switch (which) {
                        case 0:
                            selectedAlert.removeFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL);
                            break;
                        case 1:
                            selectedAlert.removeFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY);
                            break;
                        case 2:
                            selectedAlert.removeFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
                            break;
                    }
                }

                // Remove attachment option if no notification options are
                // selected
                if (!(selectedAlert.hasFeature(Alert.Feature.ALERT_ON_NEW_VOICEMAIL) || selectedAlert
                        .hasFeature(Alert.Feature.ALERT_ON_TRANSCRIPTION_READY))) {
                    // Attach audio cannot stay on without voicemail or transcription alerts. For
                    // example, ticking row 2 while rows 0 and 1 are both off adds the feature,
                    // then this block removes it again and unticks the row. Unticking the last of
                    // rows 0 and 1 also clears row 2.
                    featureStates[2] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(2, false);
                    selectedAlert.removeFeature(Alert.Feature.ATTACH_AUDIO_WITH_ALERT);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        if (mInSetup) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            // Outside setup, the editor is not shown while offline. In setup it is shown anyway,
            // and the check happens when the user saves.
            if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
                OVADialogUtil.create8_6_1aDialog(this, null, null);
            } else {
                alertDialog.show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Offline, the long press opens only the create8_6_1aDialog dialog instead of the menu.
        if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
            OVADialogUtil.create8_6_1aDialog(this, null, null);
        } else {
            final Alert selectedAlert = (Alert) parent.getAdapter().getItem(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setInverseBackgroundForced(true);
            builder.setTitle(R.string.select_long_press);
            // Menu order comes from the array resource. Index 0 clears every feature and saves the
            // alert, and index 1 asks for confirmation before deleting.
            builder.setItems(R.array.select_long_press_items_for_delete_device, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Connectivity is checked again because it can drop while the menu is open.
                    if (!NetworkUtil.is3GNetworkAvailable(mContext) && !NetworkUtil.isWifiNetworkAvailable(mContext)) {
                        OVADialogUtil.create8_6_1aDialog(DeviceAlertSettingsActivity.this, null, null);
                    } else {
                        switch (which) {
                            case 0:
                                new VisibleProgressAsyncTask<Void, Void, Boolean>() {

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        selectedAlert.removeAllFeatures();
                                        return mApp.getPlatform().modifyAlert(selectedAlert);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        super.onPostExecute(success);
                                        if (success) {
                                            mListAdapter.swapCursor(mApp.getPlatform().getAlerts());
                                        } else {
                                            showDialog(DIALOG_UPDATE_DEVICE_ALERT);
                                        }
                                    }

                                }.setProgressDialog(DeviceAlertSettingsActivity.this, getString(R.string.alert_update_devices_title),
                                        getString(R.string.alert_update_devices_summary)).execute();
                                break;

                            case 1:
                                showDeleteAlert(selectedAlert);
                                break;
                        }
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    private void showDeleteAlert(final Alert selectedAlert) {
        // The listener passed to create8_6_3_2Dialog does the removal. The alert's features are
        // cleared before removeAlert is called in the background, and a failure reuses the update
        // error dialog.
        OVADialogUtil.create8_6_3_2Dialog(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new VisibleProgressAsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        selectedAlert.removeAllFeatures();
                        return mApp.getPlatform().removeAlert(selectedAlert);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        if (success) {
                            mListAdapter.swapCursor(mApp.getPlatform().getAlerts());
                        } else {
                            showDialog(DIALOG_UPDATE_DEVICE_ALERT);
                        }
                    }

                }.setProgressDialog(DeviceAlertSettingsActivity.this, getString(R.string.alert_update_devices_title),
                        getString(R.string.alert_update_devices_summary)).execute();
            }
        }, null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The switch only chooses the title and message, and every id gets the same alert icon and
        // an OK button that cancels. An id not listed here gives a dialog with null title and
        // message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = null;
        String message = null;

        switch (id) {
            case DIALOG_REMOVE_ALERT:
                title = getString(R.string.remove_alerts_error);
                message = getString(R.string.remove_alerts_error_summary);
                break;

            case DIALOG_DELETE_DEVICE_ALERT:
                title = getString(R.string.delete_error);
                message = getString(R.string.delete_error_summary);
                break;

            case DIALOG_UPDATE_DEVICE_ALERT:
                title = getString(R.string.update_device_error);
                message = getString(R.string.update_device_error_summary);
                break;

            case DIALOG_REFRESH_ERROR_ALERT:
                title = getString(R.string.device_refresh_error);
                message = getString(R.string.device_refresh_error_summary);
                break;

            case DIALOG_MAXIMUM_DEVICES_REACHED_ALERT:
                title = getString(R.string.device_morethan10_error);
                message = getString(R.string.device_morethan10_error_summary);
                break;
        }

        return builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
    }
}
