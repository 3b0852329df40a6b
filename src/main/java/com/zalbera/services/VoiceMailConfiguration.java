/*
 * Extends the voicemail configuration resource with a way to register an access number together
 * with its greeting file and voice.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Vmail;
import com.zalbera.schema.VmailConfig;

import org.json.simple.JSONObject;

public class VoiceMailConfiguration extends VmailConfig {

	private static final String VOICE_FONT = "voiceFont";
	private static final String GREETING_SUFFIX_FILE = "greetingSuffixFile";

	public VoiceMailConfiguration(Session session) {
		super(session);
	}

	protected VoiceMailConfiguration(Session session, JSONObject obj) {
		super(session,obj);
	}

	@SuppressWarnings("unchecked")
	public void createNewAccessNumber(String telephoneUri, String greetingsFile, Vmail.VoiceFont voice) {
		// The telephone URI becomes the id before create() runs, and the settings PUT comes after
		// create(), sent to getPath().
		setId(telephoneUri);
		create();
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		JSONObject obj = new JSONObject();
		obj.put(GREETING_SUFFIX_FILE, greetingsFile);
		// The enum is sent as its key in Vmail.voiceFontMap, found by reverse lookup, not as the
		// enum value.
		obj.put(VOICE_FONT, Vmail.voiceFontMap.getKey(voice));
		http.put(getPath(), obj.toJSONString());
	}

}
