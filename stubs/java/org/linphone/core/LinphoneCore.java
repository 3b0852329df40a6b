// Stand-in for linphone's native SIP core (org.linphone.core.LinphoneCore): no network and no media.
// It takes its account from the default preferences that LinphoneFacade writes, registers when the
// network is reachable and registration is enabled, and keeps the calls. Every state change runs in a
// Runnable posted on the main Looper and reaches the app through LinphoneBroadcastSender, with the
// enum names as the state strings.
package org.linphone.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bt.voiceapps.core.service.LinphoneBroadcastSender;
import com.bt.voiceapps.core.service.LinphoneBroadcastSender.StateType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed;

		public static RegistrationState fromValue(String name) {
			return valueOf(name);
		}
	}

	public enum GlobalState { GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown }

	public enum EcCalibratorStatus { InProgress, Done, Failed }

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<LinphoneCall> mCalls = new CopyOnWriteArrayList<LinphoneCall>();
	private volatile LinphoneProxyConfig mProxyConfig;
	private volatile LinphoneAddress.TransportType mTransport;
	private volatile boolean mNetworkReachable = true;
	private volatile boolean mMicMuted;

	public LinphoneCore(Context context) {
		mContext = context.getApplicationContext();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		postGlobalState(GlobalState.GlobalStartup);
		postGlobalState(GlobalState.GlobalOn);
		readConfig();
	}

	/**
	 * (Re)reads the account from the default preferences and registers it. Returns false, leaving no
	 * proxy config, when the user name or the domain is missing.
	 */
	public boolean readConfig() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String user = prefs.getString("pref_username_key", null);
		String domain = prefs.getString("pref_domain_key", null);
		mTransport = prefs.getBoolean("pref_transport_tls_key", false) ? LinphoneAddress.TransportType.TLS
				: prefs.getBoolean("pref_transport_tcp_key", false) ? LinphoneAddress.TransportType.TCP : LinphoneAddress.TransportType.UDP;
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(domain)) {
			mProxyConfig = null;
			return false;
		}
		mProxyConfig = new LinphoneProxyConfig(this, user, prefs.getString("pref_passwd_key", null), domain);
		updateRegistration();
		return true;
	}

	/** Ends the core: GlobalShutdown then GlobalOff. */
	public void destroy() {
		postGlobalState(GlobalState.GlobalShutdown);
		postGlobalState(GlobalState.GlobalOff);
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return mProxyConfig;
	}

	public void setNetworkReachable(boolean reachable) {
		mNetworkReachable = reachable;
		if (!reachable) {
			for (LinphoneCall call : mCalls) {
				postCallState(call, LinphoneCall.State.CallEnd, "Call terminated", -1);
			}
		}
		updateRegistration();
	}

	/**
	 * One step of the registration of the current account, run on the main Looper: it starts
	 * (RegistrationProgress), completes (RegistrationOk, or RegistrationFailed "Authentication failure"
	 * without a password), or drops a registration that registration or the network no longer allows.
	 */
	void updateRegistration() {
		mHandler.post(() -> {
			LinphoneProxyConfig cfg = mProxyConfig;
			if (cfg == null) {
				return;
			}
			RegistrationState state = cfg.mState;
			if (cfg.mRegisterEnabled && mNetworkReachable) {
				if (state == RegistrationState.RegistrationProgress) {
					boolean ok = !TextUtils.isEmpty(cfg.mPassword);
					setRegistrationState(cfg, ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed,
							ok ? "Registration successful" : "Authentication failure");
				} else if (state != RegistrationState.RegistrationOk) {
					setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
					updateRegistration();
				}
			} else if (state == RegistrationState.RegistrationProgress || state == RegistrationState.RegistrationOk) {
				if (cfg.mRegisterEnabled) {
					setRegistrationState(cfg, RegistrationState.RegistrationNone, "Registration impossible (network down)");
				} else {
					setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
				}
			}
		});
	}

	private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.mState = state;
		LinphoneBroadcastSender.broadcastStateChange(mContext, StateType.REGISTRATION, state.toString(), message);
	}

	private void postGlobalState(GlobalState state) {
		mHandler.post(() -> LinphoneBroadcastSender.broadcastStateChange(mContext, StateType.GLOBAL, state.toString()));
	}

	/** Places a call to a number or SIP address; it fails (Error 503) unless the account is registered. */
	public LinphoneCall invite(String destination) {
		LinphoneProxyConfig cfg = mProxyConfig;
		LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, new LinphoneAddressImpl(destination, cfg == null ? null : cfg.mDomain, mTransport));
		mCalls.add(call);
		postCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call", -1);
		if (!mNetworkReachable || cfg == null || cfg.mState != RegistrationState.RegistrationOk) {
			postCallState(call, LinphoneCall.State.Error, "Service Unavailable", 503);
		}
		return call;
	}

	/**
	 * Offers an incoming call from the given number or SIP address (IncomingReceived). Returns null, as a
	 * busy line, when the account is not registered or a call is already in progress.
	 */
	public LinphoneCall offerIncomingCall(String from) {
		LinphoneProxyConfig cfg = mProxyConfig;
		if (cfg == null || cfg.mState != RegistrationState.RegistrationOk || !mCalls.isEmpty()) {
			return null;
		}
		LinphoneCall call = new LinphoneCall(CallDirection.Incoming, new LinphoneAddressImpl(from, cfg.mDomain, mTransport));
		mCalls.add(call);
		postCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call", -1);
		return call;
	}

	public void acceptCall(LinphoneCall call) {
		postCallState(call, LinphoneCall.State.Connected, "Connected", -1);
	}

	public void terminateCall(LinphoneCall call) {
		if (call != null) {
			postCallState(call, LinphoneCall.State.CallEnd, call.mState == LinphoneCall.State.IncomingReceived ? "Call declined" : "Call terminated", -1);
		}
	}

	private void postCallState(LinphoneCall call, LinphoneCall.State state, String message, int sipCode) {
		mHandler.post(() -> setCallState(call, state, message, sipCode));
	}

	/** Moves a live call to a state, then lets an outgoing call progress up to StreamsRunning. */
	private void setCallState(LinphoneCall call, LinphoneCall.State state, String message, int sipCode) {
		if (!mCalls.contains(call)) {
			return;
		}
		call.mState = state;
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			mCalls.remove(call);
		}
		if (state == LinphoneCall.State.IncomingReceived) {
			mAudioManager.setMode(AudioManager.MODE_RINGTONE);
		} else if (state == LinphoneCall.State.Connected) {
			call.mConnectedAt = SystemClock.elapsedRealtime();
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else if (mCalls.isEmpty()) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		LinphoneBroadcastSender.broadcastStateChange(mContext, StateType.CALL, state.toString(), message, sipCode);
		if (state == LinphoneCall.State.OutgoingInit) {
			postCallState(call, LinphoneCall.State.OutgoingProgress, "Call in progress", -1);
		} else if (state == LinphoneCall.State.OutgoingProgress) {
			postCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing", -1);
		} else if (state == LinphoneCall.State.OutgoingRinging) {
			postCallState(call, LinphoneCall.State.Connected, "Connected", -1);
		} else if (state == LinphoneCall.State.Connected) {
			postCallState(call, LinphoneCall.State.StreamsRunning, "Streams running", -1);
		}
	}

	public LinphoneCall getCurrentCall() {
		for (LinphoneCall call : mCalls) {
			return call;
		}
		return null;
	}

	public LinphoneCall[] getCalls() {
		return mCalls.toArray(new LinphoneCall[0]);
	}

	public boolean isIncall() {
		return !mCalls.isEmpty();
	}

	public boolean isInComingInvitePending() {
		LinphoneCall call = getCurrentCall();
		return call != null && call.mState == LinphoneCall.State.IncomingReceived;
	}

	/** Sends a DTMF digit on the current call. */
	public void sendDtmf(char number) {
		LinphoneCall call = getCurrentCall();
		if (call != null) {
			call.mDtmfSent.append(number);
		}
	}

	/** Plays a DTMF tone locally; there is no audio device, so it is only logged. */
	public void playDtmf(char number, int duration) {
		Log.d("Playing DTMF ", number, " for ", duration, " ms");
	}

	public boolean isMicMuted() {
		return mMicMuted;
	}

	public void muteMic(boolean isMuted) {
		mMicMuted = isMuted;
	}

	public void enableSpeaker(boolean value) {
		mAudioManager.setSpeakerphoneOn(value);
	}

	/** Every event already runs on the main Looper, so there is nothing left to process here. */
	public void iterate() {
	}
}
