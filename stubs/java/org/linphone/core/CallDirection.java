// Stand-in for linphone's org.linphone.core.CallDirection: which side placed a call.
package org.linphone.core;

public enum CallDirection {
	Outgoing, Incoming
}
