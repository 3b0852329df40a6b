/*
 * Decides how an outbound call should go before CallHandler places it, and shows the error dialogs
 * when it cannot go. preCallSelection reads Wi‑Fi and 3G availability, the "sip_availability"
 * preference and the SIP registration state, and returns one of the CALL_ constants. CallHandler
 * then passes that value through handleOutboundCall and starts a SIP or GSM call from the result.
 * It also calls preprocessPhoneNumber from makeSipCall. The dialogs offer a GSM fallback, a
 * re-register-and-retry, a diagnostics screen or the preferences. Cancelling them writes an ERROR
 * entry to the local call log for OVA3 users.
 */
package com.bt.voiceapps.core.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;
import com.bt.voiceapps.core.view.CommonMenuItems;
import com.bt.voiceapps.core.view.DiagnosticActivity;
import com.bt.voiceapps.core.view.Preferences;

import org.linphone.core.LinphoneCore;

public class CallHandlerPreprocessor {

    public static final int CALL_TYPE_COMPLETE = 10;
    public static final int CALL_TYPE_SIP = 20;
    public static final int CALL_TYPE_GSM = 30;
    public static final int CALL_SETUP_FAILED = -1;


    public int preCallSelection(String phone, Activity activity, Bundle flags) {

        // Starts as failed and stays so unless a branch below sets it; CallHandler tracks a
        // failure and places no call for this value.
        int callType = CALL_SETUP_FAILED;
        try {
            String sip_availability = Preferences.getStringPreference(activity, "sip_availability", "Always");
            // The preference defaults to "Always", so 3G calling counts as allowed until the user
            // stores some other value.
            boolean is3GPreferenceOn = sip_availability.equals("Always");

            boolean isOnNo3GAndNoWifi = (!NetworkUtil.isWifiNetworkAvailable(activity) && !is3GPreferenceOn);
            boolean isOnNoWifiNor3GNetwork = (!NetworkUtil.isWifiNetworkAvailable(activity) && !NetworkUtil.is3GNetworkAvailable(activity));
            boolean isRegistered = RegistrationStateController.isRegistered();
            // The no-network case is checked first, so its dialog wins even when the 3G preference
            // is also off. The preference is read only when not registered; a registered client
            // tries SIP whatever it says.
            if (isOnNoWifiNor3GNetwork) {
                // means we can't call. Neither wifi nor a mobile network is available.
                setupAndShowNoWifiNetworkAndNo3GNetworkErrorDialog(phone, activity);
            }
            else if (!isRegistered) {
                // Example: Wi‑Fi off, 3G up, preference not "Always", not registered: the first
                // test is false, this one is true, the mobile-data dialog shows and
                // CALL_SETUP_FAILED is returned.
                if(isOnNo3GAndNoWifi) {
                    //Means that there is no wifi and 3G calling has been disabled.
                    setupAndShowNoWifiNetworkAnd3GCallingPrefOffErrorDialog(phone, activity);
                }
                else {
                    // Not registered: show the error dialog, which offers to re-register and retry the call.
                    Log.d("BTVoiceApps", "*** trying to reregister before attempting call");
                    setupAndShowErrorPlacingCallDialog(phone, activity);
                    // CallHandler's switch has no case for COMPLETE, so nothing is dialled now,
                    // yet it still tracks success; the dialog's retry places the call later.
                    callType = CALL_TYPE_COMPLETE;
                }
            }
            else {
                // if we are registered we should attempt to make a SIP call.
                boolean isRegisteredForOutgoingCall = validateLinphoneRegistered(activity);
                // If re-registration also fails, FAILED is returned here with no dialog shown.
                if (isRegisteredForOutgoingCall) {
                    callType = CALL_TYPE_SIP;
                }
            }
        }
        catch (Throwable t) {
            // Any exception from the checks or dialogs lands here; SIP is still chosen if a
            // Linphone core exists whose default proxy config reports a non-null state, otherwise
            // the result stays FAILED.
            Log.w("BTVoiceApps", "Pre call connectivity checks failed.", t);
            LinphoneCore lc = LinphoneFacade.getLc();
            if(lc!=null) {
                if (lc.getDefaultProxyConfig() != null && (lc.getDefaultProxyConfig().getState() != null)) {
                    callType = CALL_TYPE_SIP;
                }
            }
        }

        return callType;
    }


    /**
     * Not called when preCallSelection failed. CallHandler dials SIP for CALL_TYPE_SIP, GSM for
     * CALL_TYPE_GSM and nothing for any other value, so an override can switch or suppress the
     * call.
     */
    public int handleOutboundCall(int callType, Activity activity, String phone, Bundle flags) {
        // subclasses may override this
        return callType;
    }
    /**
     * Validate that Linphone is registered. If not registered it will ask to do so synchronously.
     *
     * @param activity The current activity, used for the callbacks
     */
    private boolean validateLinphoneRegistered(Activity activity) {
        // If already registered, returns at once. Otherwise it re-registers on this thread, waiting
        // up to 5 s, then reads the state again.
        boolean isRegistered = RegistrationStateController.isRegistered(activity, 0);
        Log.d("BTVoiceApps", "*** Linphone is registered: " + isRegistered);
        // not registered, try and reregister now and wait for result.
        if (!isRegistered) {
            Log.d("BTVoiceApps", "CallHandler.. trying reregister before attempting call");

            // Runs on the caller's thread, so makeOutboundCall can block for the wait.
            RegistrationStateController.register(activity, 5);

            isRegistered = RegistrationStateController.isRegistered();
        }

        return isRegistered;
    }
    /**
     * The phone number is not used; the dialog only points the user to the preferences.
     */
    private void setupAndShowNoWifiNetworkAnd3GCallingPrefOffErrorDialog (final String phone, final Activity activity) {
        AlertDialog alertDialog = turnOnMobileDataDialog(activity);
        alertDialog.show();
    }

    private void setupAndShowNoWifiNetworkAndNo3GNetworkErrorDialog(final String phone, final Activity activity) {
        final VoiceApplication app = (VoiceApplication) activity.getApplication();
        OmnitureUtils.trackError(activity, OmnitureTags.Tags.OMCallingOutboundCallFailed, OmnitureTags.Errors.OMErrorCallFailedConnectionError);

        // The first listener dials the same number over GSM; makeGSMCall strips and re-adds the
        // tel: scheme. The second listener handles cancel.
        DialogUtil.create3_1_3_3Dialog(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // place the call!!!
                CallHandler.makeGSMCall(activity, phone);
            }

        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only users with the OVA3 feature get a local log entry: cleaned number, their
                // presentation number, OUTGOING, 0 and outcome ERROR.
                if (app.getPlatform().getUser().hasFeature(User.Feature.OVA3)) {
                    // user clicked cancel so now we will log the attempt to call
                    app.getPlatform().insertLocalCallLog(new CallLog(cleanupPhone(phone), app.getPlatform().getUser().getPresentationNumber(), CallLog.Type.OUTGOING, 0, CallLog.Outcome.ERROR));
                }
            }
        });

    }

    /**
     * Protected so a subclass can replace the not-registered dialog.
     */
    protected void setupAndShowErrorPlacingCallDialog(final String phone, final Activity activity) {
        final VoiceApplication app = (VoiceApplication) activity.getApplication();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.network_error_2_button_dialog,
                (ViewGroup) activity.findViewById(R.id.network_error_dialog_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.network_error_call_failed_error);
        // Calls cancel() rather than dismiss() so the OnCancelListener below runs and the failed
        // attempt gets logged.
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Fires for the cancel button, back/outside cancels and the check-connection button, which
        // all cancel; the retry button only dismisses, so a retry is not logged.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (app.getPlatform().getUser().hasFeature(User.Feature.OVA3)) {
                    // user clicked cancel so now we will log the attempt to call
                    app.getPlatform().insertLocalCallLog(new CallLog(cleanupPhone(phone), app.getPlatform().getUser().getPresentationNumber(), CallLog.Type.OUTGOING, 0, CallLog.Outcome.ERROR));
                }

            }
        });
        builder.setView(dialoglayout);
        // Created before the button listeners are wired because they capture this final reference.
        final AlertDialog mConnectivtyAlert = builder.create();

        TextView message = (TextView) dialoglayout
                .findViewById(R.id.network_error_dialog_message);
        message.setText(R.string.network_error_problem_placing_call);

        Button tryAgainButton = (Button) dialoglayout
                .findViewById(R.id.network_error_dialog_button1);
        tryAgainButton.setText(R.string.network_error_try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mConnectivtyAlert != null) {
                    mConnectivtyAlert.dismiss();
                }

                // Re-register, then retry the call.
                RegistrationStateController.registerAsync(activity, 5, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        CallHandler.makeOutboundCall(activity, phone);
                    }
                });

            }
        });

        Button checkConnectionButton = (Button) dialoglayout.findViewById(R.id.network_error_dialog_button2);
        // Visibility comes from the overridable hook below, which shows the button by default.
        checkConnectionButton.setVisibility(shouldShowConnectionCheckOption() ? View.VISIBLE : View.GONE);
        checkConnectionButton.setText(R.string.network_error_check_my_connection);
        checkConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch the diagnostic activity.
                activity.startActivity(new Intent(activity, DiagnosticActivity.class));
                try {
                    mConnectivtyAlert.cancel();
                }
                catch (Exception e) {
                    //Do nothing intentionally;
                }
            }
        });
        mConnectivtyAlert.show();
    }
    protected boolean shouldShowConnectionCheckOption() {
        return true;
    }

    /**
     * CallHandler.makeSipCall dials the returned value but shows the number from before this step,
     * so an override may rewrite the dialled number, for example by adding a code.
     */
    public String preprocessPhoneNumber(Context context, String phone) {
        // do something like get the platform and append the correct area code.
        return phone;
    }
    /**
     * Example: "tel:01-23 45" loses the leading scheme, then hyphens, then all whitespace, giving
     * "012345"; a tel: that is not at the start is kept.
     */
    protected String cleanupPhone(String phone) {
        if (phone.startsWith("tel:")) {
            phone = phone.substring("tel:".length());
        }
        if (phone.contains("-")) {
            phone = phone.replace("-","");
        }
        phone = phone.replaceAll("\\s","");
        return phone;
    }
    /**
     * Returns the dialog without showing it; the caller must call show(). The positive button
     * opens the preferences and then cancels; the negative button only cancels; cancel exceptions
     * are ignored.
     */
    public static AlertDialog turnOnMobileDataDialog(final Activity activity) {
        String title = activity.getString(R.string.network_error_wifi_off_title);
        String message = activity.getString(R.string.network_error_wifi_off_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.network_error_turn_3g_calling_on, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CommonMenuItems.menuPreferencesSelected(activity);
                        try {
                            dialog.cancel();
                        } catch (Exception ignored) {
                            //Don't do anything
                        }
                    }
                }).setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            dialog.cancel();
                        } catch (Exception ignored) {
                            //Don't do anything
                        }
                    }
                }).create();
        return dialog;
    }
}
