package com.bt.voiceapps.core.handlers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class will serve as the main entry point for all outgoing calls
 * initiated from the voice apps side. It unifies the logic for making
 * a traditional GSM based call and a VoIP call.
 * <p/>
 * It is intended that all calls should be placed  using {@link CallHandler#makeOutboundCall(android.app.Activity, String)}.
 * There are two static factory methods {@link CallHandler#makeGSMCall(android.content.Context, String)} and
 * {@link CallHandler#makeSipCall(android.content.Context, String)} that will establish either a GSM or SIP based
 * call respectively. These methods can be called directly when a developer must not allow the underlying implementation
 * to choose whether to place a GSM or SIP call.
 */
public final class CallHandler {
    private static final String ACTION_CALL_USING_OUR_APP = "com.bt.voiceapps.core.INCALL";
    public static HashSet<String> mEmergencyNumbers;

    /**
     * Routes one outbound call. Emergency numbers go to the system dialer when a mobile operator
     * is visible or airplane mode is on. Otherwise the preprocessor picks SIP, GSM or no call.
     * Returns true whenever pre-call selection did not fail. phone must be non-null; flags may be
     * null and is passed through unchanged.
     */
    public static boolean makeOutboundCall(Activity activity, String phone, Bundle flags) {
        // prefix the number with the tel: scheme if it is missing
        if (!phone.startsWith("tel:")) {
            // Guarantees a tel: URI so getSchemeSpecificPart yields only the number, e.g. "999"
            // becomes "tel:999".
            phone = "tel:" + phone;
        }
        // Whitespace is removed only for the lookup value, e.g. "tel:0800 123" gives "0800123";
        // phone itself keeps its spaces and prefix.
        Uri uri = Uri.parse(phone.replaceAll("\\s", ""));
        final String to = uri.getSchemeSpecificPart();


        Log.d("BTVoiceApps", "*** MAKING OUTBOUND CALL TO: " + to);
        // If we have an emergency number then route to it over the cellular network when a mobile
        // network operator is present or airplane mode is on.
        if (isEmergencyNumber(activity, to)) {
            Log.d("BTVoiceApps", "*** EMERGENCY CALL" + to);
            TelephonyManager tel = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            Log.d("BTVoiceApps", "*** EMERGENCY CALL, operator=" + tel.getNetworkOperator());
            // An empty operator string counts as no mobile network. If neither test holds, the
            // emergency call falls through to normal selection below and may go over SIP.
            if ((tel.getNetworkOperator() != null && tel.getNetworkOperator().length() > 0) || isAirplaneModeOn(activity)) {
                Log.d("BTVoiceApps", "*** EMERGENCY CALL, Using native GSM to dial=" + to);
                OmnitureUtils.track(activity, OmnitureTags.Tags.OMCallingOutboundCallSuccess, true);
                // ACTION_DIAL opens the dialer with the number filled in; the user still has to
                // press call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", to, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            }
            else {
                Log.d("BTVoiceApps", "*** EMERGENCY CALL, No mobile network found attempting to place call over wifi");
            }
        }


        final VoiceApplication app = (VoiceApplication) activity.getApplicationContext();
        boolean success = false;
        CallHandlerPreprocessor validator = app.getCallHandlerPreprocessor();
        // phone still carries its "tel:" prefix and any whitespace here; only the local to was
        // stripped.
        final int callType = validator.preCallSelection(phone, activity, flags);
        if (callType == CallHandlerPreprocessor.CALL_SETUP_FAILED) {
            OmnitureUtils.track(activity, OmnitureTags.Tags.OMCallingOutboundCallFailed, true);
            Log.d("BTVoiceApps", "*** EMERGENCY CALL failed to place call because precall coneectivity checks failed");
            success = false;
        }
        else {
            // Subclasses may remap the selected type. COMPLETE or any unknown value places no call
            // here.
            int result = validator.handleOutboundCall(callType, activity, phone, flags);

            // make the call.
            switch (result) {
                case CallHandlerPreprocessor.CALL_TYPE_SIP:
                    // try to make a sip call
                    if (!CallHandler.makeSipCall(activity, phone)) {
                    }
                    break;
                case CallHandlerPreprocessor.CALL_TYPE_GSM:
                    CallHandler.makeGSMCall(activity, phone);
                    break;
                default:
            }

            // callType cannot be CALL_SETUP_FAILED in this branch, so any result, including
            // COMPLETE, is reported as success.
            if (callType != CallHandlerPreprocessor.CALL_SETUP_FAILED) {
                OmnitureUtils.track(activity, OmnitureTags.Tags.OMCallingOutboundCallSuccess, true);
                success = true;
            }

        }
        return success;
    }


    /**
     * Same as the three-argument form with no flags.
     */
    public static boolean makeOutboundCall(Activity activity, String phone) {
        return makeOutboundCall(activity, phone, null);
    }


    /**
     * Attempts to make a SIP call by launching this application's in-call activity.
     *
     * @param context The context used to start the in-call activity
     * @param phone   The phone number to call
     * @return false if no in-call activity could be found, true otherwise
     */
    public static boolean makeSipCall(final Context context, String phone) {
        // Stays true unless no activity handles the in-call intent.
        boolean success = true;

        String numberToDisplay = phone;
        // The display number is taken before preprocessing, so the screen shows what was dialled
        // while the number actually called may differ. E.g. "tel:0800 1" displays "08001".
        numberToDisplay = Uri.parse(numberToDisplay.replaceAll("\\s", "")).getSchemeSpecificPart();

        VoiceApplication app = (VoiceApplication) context.getApplicationContext();
        CallHandlerPreprocessor validator = app.getCallHandlerPreprocessor();
        // May rewrite the number; the base preprocessor returns it unchanged.
        phone = validator.preprocessPhoneNumber(context, phone);
        Uri uri = Uri.parse(phone.replaceAll("\\s", ""));
        final String number_to_call = uri.getSchemeSpecificPart();

        Log.d("BTVoiceApps", "*** RAW PHONE TO CALL: " + uri.toString());

        // setPackage limits resolution to this app's own activities.
        Intent callIntent = new Intent(ACTION_CALL_USING_OUR_APP).setPackage(context.getPackageName());
        callIntent.putExtra("com.bt.voiceapps.core.OUTBOUND_CALL", true);

        //If the phone number has been preprocessed and modified then we need numberToDisplay as well
        callIntent.putExtra("com.bt.voiceapps.core.PHONE_TO_CALL", number_to_call);
        callIntent.putExtra("com.bt.voiceapps.core.PHONE_NUMBER_TO_DISPLAY", numberToDisplay);
        callIntent.setData(uri);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The in-call screen is not kept in the back stack once the user leaves it.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("BTVoiceApps", "No call activity found on device.", e);
            success = false;
        }

        return success;
    }

    /**
     * Explicitly makes a call using native GSM call technology
     *
     * @param context The context used to start the call
     * @param to      The phone number to call, with or without the tel: scheme
     */
    public static void makeGSMCall(Context context, String to) {
        // A null number does nothing.
        if (to != null) {
            // Removes every "tel:" and then adds one, so "tel:123" and "123" both become
            // "tel:123".
            to = to.replaceAll("tel:", "");
            to = "tel:" + to;
            Uri number = Uri.parse(to);
            // ACTION_CALL starts the call directly, with no dialer confirmation, and needs the
            // CALL_PHONE permission.
            Intent phoneCallIntent = new Intent(Intent.ACTION_CALL, number);
            phoneCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(phoneCallIntent);
        }
    }

    /**
     * The list is read from resources on first use and kept in a static set for the life of the
     * process. Matching is exact, so a "tel:" prefix or separators give no match.
     */
    public static boolean isEmergencyNumber(Activity activity, String to) {
        if (mEmergencyNumbers == null) {
            String[] nums = activity.getResources().getStringArray(R.array.emergency_numbers);
            mEmergencyNumbers = new HashSet<String>(Arrays.asList(nums));
        }
        return mEmergencyNumbers.contains(to);
    }

    /**
     * Get the state of airplane mode.
     *
     * @param context The context used to read the setting
     * @return true if enabled.
     */
    private static boolean isAirplaneModeOn(Context context) {

        // A missing setting counts as off; any non-zero value counts as on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }
}
