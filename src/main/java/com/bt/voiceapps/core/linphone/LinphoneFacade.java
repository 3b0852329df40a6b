/*
 * Static helpers that stand between app code and the Linphone manager and core. configureSip and
 * setupLinphoneSettings write SIP credentials and a fixed set of Linphone preference values into
 * the default shared preferences, and restartLinphone makes the manager reload its configuration
 * from them. The call helpers (outgoing call, DTMF, mute, volume) reach the core through getLc.
 * getLc returns null instead of throwing when the core is unavailable, so each helper that uses it
 * checks for null first.
 */
package com.bt.voiceapps.core.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.WitholdNumberUtil;
import com.bt.voiceapps.core.view.Preferences;

import org.linphone.LinphoneException;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class LinphoneFacade {
	/**
	 * Property to return if tls and srtp work as a set of properties TRUE -
	 * Turn on SRTP false - Turn off SRTP
	 */
	public static final String TLS_AND_SRTP = "com.bt.voiceapps.core.linphone.TLS_AND_SRTP";

	/**
	 * Gap in milliseconds that sendDtmf waits after each digit it sends.
	 */
	public static final int TONE_PAUSE_MS = 200;

	/**
	 * Restarts the linphone core. This should be called when the linphone
	 * config has changed.
	 * 
	 * @param context
	 */
	public static void restartLinphone(Context context) {
		Log.d("BTVoiceApps", "LinphoneFacade: Restarting sip service");
		try {
			// A failed reload is only logged, and the caller is not told.
			LinphoneManager.getInstance().initFromConf();
		} catch (LinphoneException e) {
			Log.e("BTVoiceApps", "Cannot update config", e);
		}
	}

	/**
	 * Stores the server as both the domain and the proxy. Nothing reaches storage until the commit
	 * at the end.
	 */
	public static void configureSip(Context context, String sipUsername, String sipPassword, String sipServer) {
		Log.d("BTVoiceApps", "*** Configuring SIP via intent");

		// Store the creds passed via intent.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_username_key", sipUsername);
		editor.putString("pref_passwd_key", sipPassword);
		editor.putString("pref_domain_key", sipServer);

		// Writes an empty STUN server in place of any earlier value.
		editor.putString("pref_stun_server_key", "");

		setupLinphoneSettings(context, editor);
		// This must follow setupLinphoneSettings. That method writes the proxy key from the stored
		// domain preference, and this put replaces whatever it wrote with sipServer.
		editor.putString("pref_proxy_key", sipServer);
		// commit writes all the puts in this editor together and synchronously, including those
		// made by setupLinphoneSettings.
		editor.commit();
	}

	/**
	 * Only adds puts to the caller's editor and never commits. The caller must commit, as
	 * configureSip does, or none of these values are saved.
	 */
	public static void setupLinphoneSettings(Context ctx, SharedPreferences.Editor editor) {

		// Codec selection comes from the app resources.
		editor.putBoolean("pref_codec_amr_key", ctx.getResources().getBoolean(R.bool.audio_codec_amr));

		editor.putBoolean("pref_codec_gsm_key", ctx.getResources().getBoolean(R.bool.audio_codec_gsm));

		editor.putBoolean("pref_codec_pcma_key", ctx.getResources().getBoolean(R.bool.audio_codec_pcma));

		editor.putBoolean("pref_codec_pcmu_key", ctx.getResources().getBoolean(R.bool.audio_codec_pcmu));

		editor.putBoolean("pref_codec_speex32_key", ctx.getResources().getBoolean(R.bool.audio_codec_speex32));

		editor.putBoolean("pref_codec_speex16_key", ctx.getResources().getBoolean(R.bool.audio_codec_speex16));

		editor.putBoolean("pref_codec_speex8_key", ctx.getResources().getBoolean(R.bool.audio_codec_speex8));

		editor.putBoolean("pref_codec_ilbc_key", ctx.getResources().getBoolean(R.bool.audio_codec_ilbc));
		editor.putBoolean("pref_codec_g722_key", ctx.getResources().getBoolean(R.bool.audio_codec_g722));

		editor.putBoolean("pref_video_codec_vp8_key", ctx.getResources().getBoolean(R.bool.video_codec_vp8));

		// AMR-WB is forced off whatever the resources say, unlike the codecs above.
		editor.putBoolean("pref_codec_amrwb_key", false); // switched off

		editor.putBoolean("pref_transport_use_standard_ports_key", false);

		// Switch tls/srtp on or off.
		boolean tlsAndSrtp = Preferences.getBooleanPreference(ctx, TLS_AND_SRTP, ctx.getResources().getBoolean(R.bool.srtp_and_tls));

		// Switched off UDP
		editor.putBoolean("pref_transport_udp_key", false);

		// UDP is already off, so exactly one stream transport stays on. With the flag set, SRTP is
		// used over TLS; without it, there is no media encryption and TCP is used.
		if (tlsAndSrtp) {
			editor.putString(ctx.getResources().getString(R.string.pref_media_encryption_key),
					ctx.getString(R.string.pref_media_encryption_key_srtp));
			editor.putBoolean("pref_transport_tcp_key", false);
			editor.putBoolean("pref_transport_tls_key", true);
		} else {
			editor.putString(ctx.getResources().getString(R.string.pref_media_encryption_key),
					ctx.getString(R.string.pref_media_encryption_key_none));
			editor.putBoolean("pref_transport_tcp_key", true);
			editor.putBoolean("pref_transport_tls_key", false);
		}

		editor.putBoolean("pref_enable_outbound_proxy_key", true);
		// Uses whatever domain Preferences returns at this point, with null as the default.
		editor.putString("pref_proxy_key", Preferences.getStringPreference(ctx, "pref_domain_key", null));

		editor.putBoolean("pref_echo_cancellation_key", false);

		editor.putBoolean("pref_echo_limiter_key", false);

		// Ensure autostart on boot is set to true....
		editor.putBoolean("pref_autostart_key", true);

		// Not the first launch
		editor.putBoolean("pref_first_launch", false);

		// Video call settings
		editor.putBoolean("pref_video_initiate_call_with_video_key", true);
		// Video stays disabled even though the line above asks for calls to start with video.
		editor.putBoolean("pref_video_enable_key", false);

		// Debug logs
		editor.putBoolean("pref_debug_key", true);

		// Bluetooth mode is set to not specified
		editor.putString("pref_audio_use_specific_mode_key", "0");// none

		editor.putBoolean("pref_video_automatically_share_my_video_key", true);

	}

	/**
	 * Any exception from the manager's calibration start reaches the caller unchanged.
	 */
	public static void performEchoCancellationCalibration(LinphoneManager.EcCalibrationListener listener) throws Exception {
		LinphoneManager.getInstance().startEcCalibration(listener);
	}

	/**
	 * The caller's address object is changed in place when a prefix is added, so it still holds
	 * the new text after the call.
	 */
	public static void newOutgoingCall(Context context, LinphoneManager.AddressType address) {
		// Before initiating a call, check if we should withhold the number
		FeatureManager featureManager = FeatureManager.getFeatureManager(context);
		if (featureManager.isFeatureEnabled(FeatureManager.WITHOLD_NUMBER)) {
			boolean shouldWithhold = Preferences.getBooleanPreference(context, "pref_withold_number", false);
			if (shouldWithhold) {
				// Whether a prefix is actually added is decided inside WitholdNumberUtil. This
				// only runs when both the feature flag and the user preference are on.
				String number = WitholdNumberUtil.addWitholdPrefixIfNecessary(context, address.getText().toString());
				address.setText(number);
			}
		}
		// Place the call
		LinphoneManager.getInstance().newOutgoingCall(address);
	}

	/**
	 * @return LinphoneCore or null
	 */
	public static LinphoneCore getLc() {
		LinphoneCore lc = null;

		try {
			// Any Throwable, not just exceptions, is caught here, so callers only ever see a core
			// or null.
			lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		} catch (Throwable t) {
			Log.w("BTVoiceApps", "LinphoneFacade: Error getting core", t);
		}

		return lc;
	}

	/**
	 * Returns at once, and the digits go out on a new thread. For "12,3" the thread sends 1, waits
	 * 200 ms, sends 2, waits 200 ms, waits 1000 ms for the comma, then sends 3 and waits 200 ms.
	 */
	public static void sendDtmf(CharSequence dtmf) {
		Log.d("BTVoiceApps", "LinphoneFacade: Send DTMF " + dtmf);

		final CharSequence fdtmf = dtmf;
		Thread thread = new Thread() {
			@Override
			public void run() {
				LinphoneCore lc = getLc();
				if (fdtmf != null && lc != null) {
					for (int i = 0; i < fdtmf.length(); i++) {
						// The call list is checked again before every digit, so the rest of the
						// string is dropped as soon as no call remains.
						LinphoneCall[] calls = lc.getCalls();
						if (calls == null || calls.length == 0) {
							return;
						}
						if (fdtmf.charAt(i) == ',') {
							SystemClock.sleep(1000); // Add an extra second of
														// separation for pauses
						} else {
							Log.d("BTVoiceApps", "Sending dtmf tone:" + fdtmf.charAt(i));
							lc.sendDtmf(fdtmf.charAt(i));
							// Also plays the tone locally for 500 ms as audible feedback.
							lc.playDtmf(fdtmf.charAt(i), 500);
							SystemClock.sleep(TONE_PAUSE_MS); // Pause between
																// tones
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * False while the core does not exist, because getLc() returns null then.
	 */
	public static boolean isMicMuted() {
		LinphoneCore lc = getLc();
		return lc != null && lc.isMicMuted();
	}

	/**
	 * Returns the new mute state. It returns false, with nothing changed, when there is no core.
	 */
	public static boolean toggleMicMute() {
		LinphoneCore lc = getLc();
		if (lc == null) {
			return false;
		}
		boolean isMuted = lc.isMicMuted();
		lc.muteMic(!isMuted);
		return !isMuted;
	}

	/**
	 * Returns true when a volume key is handled here. That includes the case where the service is
	 * not ready, in which the key is used up without changing the volume. Other keys return false,
	 * and so do volume keys on pre-ICS devices that do not need soft volume.
	 */
	public static boolean onKeyVolumeAdjust(int keyCode) {
		boolean adjustVoiceToCall = false;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (Hacks.needSoftvolume()
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			if (!LinphoneService.isReady()) {
				Log.i("BTVoiceApps", "LinphoneFacade::Couldn't change softvolume has service is not running");
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				// Steps the call volume by one unit up or down.
				LinphoneManager.getInstance().adjustVolume(1);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				LinphoneManager.getInstance().adjustVolume(-1);
			}
			adjustVoiceToCall = true;
		}
		return adjustVoiceToCall;
	}
}
