package com.bt.voiceapps.core.handlers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.bt.voiceapps.core.utils.PhoneFormatterUtil;

/**
 * A handler used to launch an Intent to use an external Messaging application.
 */
public class SmsHandler {
    /**
     * Matches the KitKat API level, from which a default SMS app can be queried.
     */
    private static int VERSION_CODES_KITKAT = 19;

    private SmsHandler() {
        //For readability of the code, constructor is made private
    }

	/**
     * Fire an intent to launch a Messaging client
     *
     * @param context     The context in which the method was called from
     * @param phone 			the phone number of destination
     */
	public static void invoke(Context context, String phone) {
		invoke(context, phone, null);
	}

    @TargetApi(19)
	public static void invoke(Context context, String phone, String body) {

		Log.d("BTVoiceApps", "Sms handler launching with address="+phone+", body="+body);

        if(body == null) {
            // An empty body replaces null so the extras never hold null.
            body="";
        }

        String address = "";
        if (phone != null) {
            // address stays "" when phone is null.
            address = PhoneFormatterUtil.getRawPhone(phone).replace("tel:", "");
        }
		Intent sendIntent;
		if (Build.VERSION.SDK_INT >= VERSION_CODES_KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

            // With no address, a plain-text share is launched instead of an smsto: compose.
            if (address == null || address.length() < 1) {
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            } else {
                final String smsto = "smsto:";
                // Uri.encode percent-encodes characters such as '+' so the number survives
                // parsing.
                Uri smsUri = Uri.parse(smsto + Uri.encode(address));
                sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                sendIntent.putExtra("sms_body", body);
            }
            // Pinning to the default SMS app skips the app picker; with none set, the system
            // resolves the intent normally.
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        }
		else {
			sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", body);
			sendIntent.putExtra("address", PhoneFormatterUtil.getRawPhone(address).replace("tel:",""));
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("compose_mode", true);
		}

		context.startActivity(sendIntent);
	}
}
