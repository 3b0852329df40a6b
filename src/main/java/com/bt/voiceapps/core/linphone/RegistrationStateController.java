/*
 * Tracks SIP registration state in static fields that broadcasts and the static helpers share.
 * onReceive stores the message and state extras and maps the state string onto State through
 * setState. getLc also refreshes State from the default proxy config, and it starts the SIP
 * service when the state says it is stopped. register enables registration and then polls until
 * the state becomes REGISTRATION_OK or time runs out. registerAsync runs register on a thread and
 * reports WHAT_SUCCESS or WHAT_FAILURE to a Handler. When the "sh.calaba.prefs" file holds
 * "is_sip_registered", the two isRegistered overloads that take a Context return that value in
 * place of the tracked state.
 */
package com.bt.voiceapps.core.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;

/**
 * This is not 100% reliable. It maintains a state which sometimes gets out of sync with the platform
 * as the state is only updated when broadcast messages are delivered to this component.
 */
public class RegistrationStateController extends BroadcastReceiver {
	private static String mRegMessage;
	private static String mRegState;

	private static String mSipMessage;
	/**
	 * getLc reads this field, and will not start the service while it shows startup or shutdown.
	 */
	private static String mSipState;

	/**
	 * Enum names as strings, compared against the STATE extra carried by broadcasts.
	 */
	private final static String REG_IN_PROGRESS = LinphoneCore.RegistrationState.RegistrationProgress.toString();
	private final static String REG_OK = LinphoneCore.RegistrationState.RegistrationOk.toString();
	private final static String REG_CLEARED = LinphoneCore.RegistrationState.RegistrationCleared.toString();
	private final static String REG_NONE = LinphoneCore.RegistrationState.RegistrationNone.toString();

	private final static String GLOBAL_STARTUP = LinphoneCore.GlobalState.GlobalStartup.toString();
	private final static String GLOBAL_SHUTDOWN = LinphoneCore.GlobalState.GlobalShutdown.toString();
	private final static String GLOBAL_ON = LinphoneCore.GlobalState.GlobalOn.toString();
	private final static String GLOBAL_OFF = LinphoneCore.GlobalState.GlobalOff.toString();

	public static final int WHAT_SUCCESS = 2;
	public static final int WHAT_FAILURE = 3;

	private static volatile State mState = State.STOPPED;

	private static boolean mNetworkReachable = true;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d("BTVoiceApps", "*** RegistrationStateController -- notification of state change");

		if (intent != null) {
			// Registration broadcasts and all other actions fill separate message and state
			// fields.
			if ("com.bt.zalbera.state_change.REGISTRATION".equals(intent.getAction())) {
				mRegMessage = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");
				mRegState = intent.getStringExtra("com.bt.zalbera.sip.STATE");
			} else {
				// Any other action is treated as a SIP state change
				mSipMessage = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");
				mSipState = intent.getStringExtra("com.bt.zalbera.sip.STATE");
			}

			// The same STATE extra drives mState for both kinds of broadcast.
			setState(intent.getStringExtra("com.bt.zalbera.sip.STATE"));
		}
	}

	/**
	 * Any string not matched below, null included, becomes REGISTERATION_FAILED. GlobalOn maps to
	 * REGISTRATION_NONE because the core is up but not yet registered.
	 */
	private static void setState(String newState) {
		Log.d("BTVoiceApps", "setState:" + newState);

		if (REG_IN_PROGRESS.equals(newState)) {
			mState = State.REGISTRATION_IN_PROGRESS;
		} else if (REG_OK.equals(newState)) {
			mState = State.REGISTRATION_OK;
		} else if (REG_NONE.equals(newState)) {
			mState = State.REGISTRATION_NONE;
		} else if (REG_CLEARED.equals(newState)) {
			mState = State.DEREGISTERED;
		} else if (GLOBAL_STARTUP.equals(newState) || GLOBAL_SHUTDOWN.equals(newState) || GLOBAL_OFF.equals(newState)) {
			mState = State.STOPPED;
		} else if (GLOBAL_ON.equals(newState)) {
			mState = State.REGISTRATION_NONE;
		} else {
			mState = State.REGISTERATION_FAILED;
		}
	}

	/**
	 * Does nothing when already STOPPED. Otherwise it waits a fixed 2 s after disabling
	 * registration, then stops the service. Setting mSipState to shutdown keeps getLc from
	 * restarting the service until a broadcast changes that field.
	 */
	public static synchronized void stop(Context ctx) {
		if (!State.STOPPED.equals(mState)) {
			stopRegistration(ctx);

			SystemClock.sleep(2000);

			Log.d("BTVoiceApps", "Stopping sip stack");
			ctx.stopService(new Intent(Intent.ACTION_MAIN).setClass(ctx, LinphoneService.class));

			mState = State.STOPPED;
			mSipState = GLOBAL_SHUTDOWN;
		}
	}

	/**
	 * mState becomes REGISTRATION_STOPPED only if enableRegister does not throw. While the state
	 * stays that way, register does nothing.
	 */
	public static synchronized void stopRegistration(Context ctx) {
		Log.d("BTVoiceApps", "stopRegistration:" + mState);
		try {
			RegistrationStateController.enableRegister(ctx, false);
			mState = State.REGISTRATION_STOPPED;
		} catch (Exception e) {
			Log.w("BTVoiceApps", RegistrationStateController.class.getSimpleName() + " Exception occurred while stopping registration.", e);
		}
	}

	/**
	 * The Handler gets its message from the no-argument isRegistered, which reads mState alone and
	 * not the preference override.
	 */
	public static void registerAsync(final Context ctx, final int waitSeconds, final Handler callback) {
		Log.d("BTVoiceApps", "register:" + mState);
		Thread thread = new Thread() {
			@Override
			public void run() {
				RegistrationStateController.register(ctx, waitSeconds);
				if (callback != null) {
					callback.sendEmptyMessage(RegistrationStateController.isRegistered() ? WHAT_SUCCESS : WHAT_FAILURE);
				}
			}
		};
		thread.start();
	}

	/**
	 * Returns true at once, without touching the core, when the state is REGISTRATION_OK or
	 * REGISTRATION_STOPPED.
	 */
	public static boolean register(Context ctx, int waitSeconds) {
		Log.d("BTVoiceApps", "register:" + mState);
		boolean regSuccess = true;

		if (!State.REGISTRATION_OK.equals(mState) && !State.REGISTRATION_STOPPED.equals(mState)) {
			try {
				RegistrationStateController.enableRegister(ctx, true);
				regSuccess = RegistrationStateController.isRegistered(ctx, waitSeconds);
			} catch (Exception e) {
				Log.w("BTVoiceApps", RegistrationStateController.class.getSimpleName() + " Exception occurred while registering.", e);
				regSuccess = false;
			}
		}
		return regSuccess;
	}

	/**
	 * getLc may start the service here and block for 3 s when the state is STOPPED.
	 */
	public static synchronized void setNetworkReachable(Context ctx, boolean flag) {
		Log.d("BTVoiceApps", "setNetworkReachable" + flag);
		mNetworkReachable = flag;

		LinphoneCore lc = RegistrationStateController.getLc(ctx);
		if (lc != null) {
			lc.setNetworkReachable(flag);
		}
	}

	/**
	 * When the service is judged stopped, this starts it and then blocks the calling thread for 3
	 * s. The wait is fixed, so the core may still be null afterwards. Each call also resets mState
	 * from the default proxy's state when that proxy exists.
	 */
	private static LinphoneCore getLc(final Context ctx) {
		Log.d("BTVoiceApps", "getLc:" + mState + " mSipState:" + mSipState);
		if (State.STOPPED.equals(mState) && !GLOBAL_STARTUP.equals(mSipState) && !GLOBAL_SHUTDOWN.equals(mSipState)) {
			// Start the SIP service on a background thread, then give it time
			// to come up.
			mState = State.REGISTRATION_NONE;
			// Set before the service starts, so that later calls skip the start branch while
			// startup is pending.
			mSipState = GLOBAL_STARTUP;
			Log.d("BTVoiceApps", "Starting sip stack via background thread");
			Thread thread = new Thread() {
				@Override
				public void run() {
					ctx.startService(new Intent(Intent.ACTION_MAIN).setClass(ctx, LinphoneService.class));
				}
			};
			thread.start();
			SystemClock.sleep(3000);
			Log.d("BTVoiceApps", "Waited for a period of time, service should be started.");
		}

		LinphoneCore lc = LinphoneFacade.getLc();
		if (lc != null && lc.getDefaultProxyConfig() != null) {
			setState(lc.getDefaultProxyConfig().getState().toString());
		}
		return lc;
	}

	public static void enableRegister(Context ctx, boolean enableReg) {
		Log.d("BTVoiceApps", "enableRegister" + enableReg);
		LinphoneCore lc = getLc(ctx);

		if (lc != null) {
			// Changes to the proxy config go between edit and done. done still runs when
			// enableRegister throws.
			lc.getDefaultProxyConfig().edit();
			try {
				lc.getDefaultProxyConfig().enableRegister(enableReg);
			} catch (Exception ex) {
				Log.w("BTVoiceApps", "Exception enabling registration.", ex);
			}
			lc.getDefaultProxyConfig().done();
		}
	}

	public static State getState() {
		return mState;
	}

	/**
	 * A stored "is_sip_registered" value wins over mState whenever the key exists.
	 */
	public static boolean isRegistered(Context anyActivity) {
        
        SharedPreferences prefs = anyActivity.getSharedPreferences("sh.calaba.prefs",
                     Context.MODE_PRIVATE);
         boolean mode;
        if(prefs.contains("is_sip_registered"))
        {
            mode = prefs.getBoolean("is_sip_registered", false);
                Log.d("BTVoiceApps", "Calabash mode: " + mode);
        } else
        {
			mode = State.REGISTRATION_OK.equals(mState);
        }
        
       return mode; 
		}
		
	public static boolean isRegistered() {
		return State.REGISTRATION_OK.equals(mState);
	}

	/**
	 * Polls only when the test preference is absent. The condition on the next branch is true for
	 * every state except REGISTRATION_STOPPED. With waitSeconds 10, the loop runs iterate and then
	 * sleeps 300 ms about 33 times, unless mState reaches REGISTRATION_OK first. With waitSeconds
	 * 0, the loop never runs.
	 */
	public static boolean isRegistered(Context anyActivity, int waitSeconds) {
		Log.d("BTVoiceApps", "isRegistered:" + mState);
        
        SharedPreferences prefs = anyActivity.getSharedPreferences("sh.calaba.prefs",
                            Context.MODE_PRIVATE);
        
        boolean mode;
        if(prefs.contains("is_sip_registered"))
        {
            mode = prefs.getBoolean("is_sip_registered", false);
                Log.d("BTVoiceApps", "Calabash mode: " + mode);
        } else {
			if (!State.REGISTRATION_STOPPED.equals(mState) || State.STOPPED.equals(mState) || State.REGISTRATION_IN_PROGRESS.equals(mState)) {
				Log.d("BTVoiceApps", "Polling for registration state.");
				LinphoneCore lc = getLc(anyActivity);

				if (lc != null) {
					long max = System.currentTimeMillis() + (waitSeconds * 1000);
					while (!State.REGISTRATION_OK.equals(mState) && System.currentTimeMillis() < max) {
						Log.d("BTVoiceApps", "REG STATE NOW: " + mState);
						try {
							// iterate makes the core process pending work. mState changes in
							// between come from broadcasts or from setState, since the field is
							// volatile. Errors are swallowed, so the loop keeps going until the
							// deadline.
							lc.iterate();
							Thread.sleep(300L); // polling at 300ms
						} catch (Throwable t) {
						}
					}
				}
			}
			Log.d("BTVoiceApps", "FINAL REG STATE: " + mState);
        
			mode = State.REGISTRATION_OK.equals(mState);
		}
        
        return mode;
		
	}

	/**
	 * REGISTRATION_NONE through DEREGISTERED are set from core state strings in setState.
	 */
	public enum State {
        STOPPED, 
		SHUTTING_DOWN, 
		STARTING_UP, 
		REGISTRATION_NONE, 
		REGISTRATION_IN_PROGRESS, 
		REGISTRATION_OK, 
		REGISTERATION_FAILED, 
		/** Indicates that registration had been started but now stopped. */
		REGISTRATION_STOPPED, 
		DEREGISTERED
	}
}
