/*
 * Reads the voicemail access numbers and message numbers as two separate collections, each
 * returned as VoiceMailConfiguration objects.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.schema.Collection;
import com.zalbera.schema.Manager;
import com.zalbera.util.Constants;

import java.util.List;

public class VoiceMailConfigurationManager extends Manager {
	private static final String SERVICES_ZALBERA_VMAIL_MESSAGE_NUMBERS = "services/zalbera/vmail/messageNumbers";
	private static final String SERVICES_ZALBERA_VMAIL_ACCESS_NUMBERS = "services/zalbera/vmail/accessNumbers";

	public VoiceMailConfigurationManager(Session session) {
		// EMPTY_STRING serves as the base path because both getters pass their full service paths
		// straight to Collection.getCollection instead of using getPath().
		super(session, Constants.EMPTY_STRING);
	}

	@SuppressWarnings("unchecked")
	public List<VoiceMailConfiguration> getAccessNumbers() {
		return (List<VoiceMailConfiguration>) Collection.getCollection(getSession(),SERVICES_ZALBERA_VMAIL_ACCESS_NUMBERS, null, VoiceMailConfiguration.class);
	}

	@SuppressWarnings("unchecked")
	public List<VoiceMailConfiguration> getMessageNumbers() {
		return (List<VoiceMailConfiguration>) Collection.getCollection(getSession(),SERVICES_ZALBERA_VMAIL_MESSAGE_NUMBERS, null, VoiceMailConfiguration.class);
	}

}
