// Stand-in for CommonsWare's cwac-wakeful WakefulIntentService: an IntentService that holds a partial
// wake lock from sendWakefulWork until doWakefulWork has returned.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock sLock;

	private static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (sLock == null) {
			PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
			sLock.setReferenceCounted(true);
		}
		return sLock;
	}

	public static void sendWakefulWork(Context ctx, Class<?> clsService) {
		getLock(ctx).acquire();
		ctx.startService(new Intent(ctx, clsService));
	}

	public WakefulIntentService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			// A service started without sendWakefulWork took no lock to give back.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
