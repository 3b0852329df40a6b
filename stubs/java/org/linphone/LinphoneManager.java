// Stand-in for linphone's org.linphone.LinphoneManager: the singleton, created by LinphoneService, that
// holds the core and the audio routing (through the AudioManager; the stand-in has no media of its own).
package org.linphone;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bt.voiceapps.core.service.LinphoneBroadcastSender;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class LinphoneManager {
	public interface AddressType {
		void setText(CharSequence s);
		CharSequence getText();
	}

	public interface NewOutgoingCallUiListener {
		void onAlreadyInCall();
		void onCannotGetCallParameters();
		void onWrongDestinationAddress();
	}

	public interface EcCalibrationListener {
		void onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus status, int delayMs);
	}

	private static LinphoneManager sInstance;

	final Context mContext;
	final AudioManager mAudioManager;
	private final LinphoneCore mLc;

	private LinphoneManager(Context context) {
		mContext = context.getApplicationContext();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mLc = new LinphoneCore(mContext);
	}

	static synchronized void createAndStart(Context context) {
		if (sInstance == null) {
			sInstance = new LinphoneManager(context);
		}
	}

	static synchronized void destroy() {
		if (sInstance != null) {
			sInstance.mLc.destroy();
			sInstance = null;
		}
	}

	public static synchronized LinphoneManager getInstance() {
		if (sInstance == null) {
			throw new RuntimeException("Linphone Manager should be created before accessed");
		}
		return sInstance;
	}

	public static LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return sInstance == null ? null : sInstance.mLc;
	}

	public static synchronized boolean isInstanciated() {
		return sInstance != null;
	}

	/** The display name, else the user name, else the SIP URI, else "Unknown". */
	public static String extractADisplayName(Resources r, LinphoneAddress address) {
		String name = null;
		if (address != null) {
			name = !TextUtils.isEmpty(address.getDisplayName()) ? address.getDisplayName()
					: !TextUtils.isEmpty(address.getUserName()) ? address.getUserName() : address.asStringUriOnly();
		}
		return TextUtils.isEmpty(name) ? r.getString(android.R.string.unknownName) : name;
	}

	public static boolean isProximitySensorNearby(SensorEvent event) {
		return event.values[0] < event.sensor.getMaximumRange();
	}

	/** One step of the in-call volume per call, +1 up and -1 down. */
	public void adjustVolume(int step) {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, step > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}

	/** Re-reads the account from the preferences into the core. */
	public void initFromConf() throws LinphoneException {
		if (!mLc.readConfig()) {
			throw new LinphoneException("No SIP user name or domain in the preferences");
		}
	}

	/** Echo calibration needs an audio path, which the stand-in has not, so it reports Failed. */
	public void startEcCalibration(EcCalibrationListener listener) {
		// Unlike linphone's manager, which runs the core's echo calibrator and reports the delay
		// it measured, this stub measures nothing: the listener always gets Failed with delay -1
		// on a later turn of the main Looper.
		new Handler(Looper.getMainLooper()).post(() -> listener.onEcCalibrationStatus(LinphoneCore.EcCalibratorStatus.Failed, -1));
	}

	public void newOutgoingCall(AddressType address) {
		String to = address.getText().toString().trim();
		if (mLc.isIncall()) {
			LinphoneBroadcastSender.broadcastError(mContext, LinphoneBroadcastSender.ErrorCodes.ALREADY_IN_CALL);
		} else if (to.length() == 0 || mLc.getDefaultProxyConfig() == null) {
			LinphoneBroadcastSender.broadcastError(mContext, LinphoneBroadcastSender.ErrorCodes.BAD_DESTINATION_ADDRESS);
		} else {
			mLc.invite(to);
		}
	}

	public void routeAudioToSpeaker() {
		mAudioManager.setSpeakerphoneOn(true);
	}

	public void routeAudioToReceiver() {
		if (mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		mAudioManager.setSpeakerphoneOn(false);
	}

	public void routeAudioToBluetooth() {
		BluetoothManager.getInstance().routeAudioToBluetooth();
	}

	public boolean isSpeakerOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	public LinphoneCall getPendingIncomingCall() {
		return mLc.isInComingInvitePending() ? mLc.getCurrentCall() : null;
	}

	public boolean acceptCallIfIncomingPending() {
		LinphoneCall call = getPendingIncomingCall();
		if (call == null) {
			return false;
		}
		stopRinging();
		mLc.acceptCall(call);
		return true;
	}

	public void terminateCall() {
		LinphoneCall call = mLc.getCurrentCall();
		if (call != null) {
			mLc.terminateCall(call);
		}
	}

	public void stopRinging() {
		// Linphone's own stopRinging stops its ringtone player and vibrator. This stub plays
		// neither, so all it does is put the audio mode back to MODE_NORMAL when it is still
		// MODE_RINGTONE, the mode the stub core sets on IncomingReceived.
		if (mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
