// Stand-in for linphone's org.linphone.core.LinphoneCall: one call of the stand-in core, with its
// direction, remote address and state. There is no media, so no call quality is ever measured.
package org.linphone.core;

import android.os.SystemClock;

public class LinphoneCall {
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, CallEnd;

		public static State fromString(String name) {
			return valueOf(name);
		}
	}

	private final CallDirection mDirection;
	private final LinphoneAddress mRemoteAddress;
	volatile State mState = State.Idle;
	volatile long mConnectedAt;
	final StringBuffer mDtmfSent = new StringBuffer();

	LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress) {
		mDirection = direction;
		mRemoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return mRemoteAddress;
	}

	public State getState() {
		return mState;
	}

	public CallDirection getDirection() {
		return mDirection;
	}

	/** Seconds since the call was connected, 0 before that. */
	public int getDuration() {
		return mConnectedAt == 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - mConnectedAt) / 1000);
	}

	/** -1: no media stream, so nothing measured. */
	public float getAverageQuality() {
		return -1;
	}

	public float getCurrentQuality() {
		return -1;
	}

	/** The DTMF digits sent on this call, in order. */
	public String getDtmfSent() {
		return mDtmfSent.toString();
	}
}
