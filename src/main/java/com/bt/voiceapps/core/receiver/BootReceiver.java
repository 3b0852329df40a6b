/*
 * Handles the boot broadcast by only writing a debug log line; it starts nothing and keeps no
 * state.
 */
package com.bt.voiceapps.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BTVoiceApps", "Processing boot event.");
	}
}
