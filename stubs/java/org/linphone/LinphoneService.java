// Stand-in for linphone's org.linphone.LinphoneService: the Service that owns the SIP stack. Creating it
// creates the LinphoneManager and its core; destroying it destroys them. A start command with the extra
// EXTRA_INCOMING_CALL (the caller's number or SIP address) offers that incoming call to the core.
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class LinphoneService extends Service {
	public static final String EXTRA_INCOMING_CALL = "org.linphone.INCOMING_CALL";

	private static volatile LinphoneService sInstance;
	private final IBinder mBinder = new Binder();

	public static boolean isReady() {
		return sInstance != null && LinphoneManager.isInstanciated();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		sInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String from = intent == null ? null : intent.getStringExtra(EXTRA_INCOMING_CALL);
		if (from != null) {
			LinphoneManager.getLc().offerIncomingCall(from);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}
}
