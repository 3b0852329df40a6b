/*
 * Applies the XMPP debugger setting to Smack's connection class once; later bootstrap calls do
 * nothing.
 */
package com.zalbera.events;

import com.zalbera.Settings;

import org.jivesoftware.smack.XMPPConnection;

public class XmppBootstrapper {
    private static boolean done = false;

    protected static void bootstrap() {
	if (!done) {
	    // Setup XMPP Debugger
	    XMPPConnection.DEBUG_ENABLED = Settings.showXmppDebugger();

	    done = true;
	}
    }
}
