// Stand-in for linphone's org.linphone.core.LinphoneAddress: a SIP address (display name, user, domain,
// port, transport).
package org.linphone.core;

public interface LinphoneAddress {
	enum TransportType { UDP, TCP, TLS }

	void clean();
	String asString();
	String asStringUriOnly();
	String getDisplayName();
	String getUserName();
	String getDomain();
	String getPort();
	int getPortInt();
	void setDisplayName(String name);
	void setUserName(String username);
	void setDomain(String domain);
	void setPort(String port);
	void setPortInt(int port);
	void setTransport(TransportType transport);
	TransportType getTransport();
}
