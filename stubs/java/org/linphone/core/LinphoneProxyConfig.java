// Stand-in for linphone's org.linphone.core.LinphoneProxyConfig: the SIP account read from the
// preferences and its registration state. Changes between edit() and done() take effect at done().
package org.linphone.core;

public class LinphoneProxyConfig {
	private final LinphoneCore mCore;
	final String mUserName;
	final String mPassword;
	final String mDomain;
	volatile boolean mRegisterEnabled = true;
	volatile LinphoneCore.RegistrationState mState = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig(LinphoneCore core, String userName, String password, String domain) {
		mCore = core;
		mUserName = userName;
		mPassword = password;
		mDomain = domain;
	}

	public LinphoneCore.RegistrationState getState() {
		return mState;
	}

	public void edit() {
	}

	public void enableRegister(boolean enable) {
		mRegisterEnabled = enable;
	}

	public void done() {
		mCore.updateRegistration();
	}
}
