// Stand-in for linphone's address implementation: parses `"Name" <sip:user@domain:port;params>`,
// `sip:user@domain` or a bare user/number (which takes the account's domain).
package org.linphone.core;

class LinphoneAddressImpl implements LinphoneAddress {
	private String mDisplayName;
	private String mUserName;
	private String mDomain;
	private int mPort;
	private TransportType mTransport;

	LinphoneAddressImpl(String address, String defaultDomain, TransportType transport) {
		String s = address.trim();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			mDisplayName = s.substring(0, lt).replace("\"", "").trim();
			int gt = s.indexOf('>', lt);
			s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
		}
		// Everything after the first ';' is thrown away here, so asString never carries URI
		// parameters and the transport comes only from the constructor argument. Linphone's
		// addresses instead keep their parameters until clean().
		s = s.replaceFirst("^sips?:", "").replaceFirst(";.*$", "");
		int at = s.indexOf('@');
		mUserName = at < 0 ? s : s.substring(0, at);
		mDomain = at < 0 ? defaultDomain : s.substring(at + 1);
		if (mDomain != null && mDomain.indexOf(':') > 0) {
			setPort(mDomain.substring(mDomain.indexOf(':') + 1));
			mDomain = mDomain.substring(0, mDomain.indexOf(':'));
		}
		mTransport = transport;
	}

	/** Drops the parameters of the address; they were never kept. */
	@Override
	public void clean() {
	}

	@Override
	public String asString() {
		return mDisplayName == null || mDisplayName.length() == 0 ? asStringUriOnly() : "\"" + mDisplayName + "\" <" + asStringUriOnly() + ">";
	}

	@Override
	public String asStringUriOnly() {
		return "sip:" + mUserName + (mDomain == null ? "" : "@" + mDomain) + (mPort > 0 ? ":" + mPort : "");
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String getUserName() {
		return mUserName;
	}

	@Override
	public String getDomain() {
		return mDomain;
	}

	@Override
	public String getPort() {
		return mPort > 0 ? String.valueOf(mPort) : null;
	}

	@Override
	public int getPortInt() {
		return mPort;
	}

	@Override
	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	@Override
	public void setUserName(String username) {
		mUserName = username;
	}

	@Override
	public void setDomain(String domain) {
		mDomain = domain;
	}

	@Override
	public void setPort(String port) {
		mPort = port == null || port.length() == 0 ? 0 : Integer.parseInt(port);
	}

	@Override
	public void setPortInt(int port) {
		mPort = port;
	}

	@Override
	public void setTransport(TransportType transport) {
		mTransport = transport;
	}

	@Override
	public TransportType getTransport() {
		return mTransport;
	}
}
