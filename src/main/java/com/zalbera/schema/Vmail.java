/*
 * Models the voicemail preferences of one account at "services/zalbera/vmail/prefs/<id>".
 * Preferences can be read and saved but not created or deleted: those two methods throw
 * UnsupportedOperationException, and only the id constructor is public. Voice font is stored as a
 * string and exposed as an enum through a static two-way map. The other setters record changes via
 * putChange and return this.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class Vmail extends Resource {
	
	public static enum VoiceFont { US_EN, US_EN_FEMALE, US_EN_MALE };
	/**
	 * Translates voice fonts, for example US_EN_FEMALE and "us_en_female".
	 */
	public static final BiDirectionalMap<String, VoiceFont> voiceFontMap = new BiDirectionalMap <String, VoiceFont>();
	static {
		voiceFontMap.put("us_en", VoiceFont.US_EN);
		voiceFontMap.put("us_en_female", VoiceFont.US_EN_FEMALE);
		voiceFontMap.put("us_en_male", VoiceFont.US_EN_MALE);
	}	

	public Vmail(Session session, String id) {
		super(session, "services/zalbera/vmail/prefs/" + id);
		// Addressing the prefs by id marks them as existing by setting created.
		this.created = true;
	}
	
	protected Vmail(Session session, JSONObject original) {
		// An id of "7" gives "services/zalbera/vmail/prefs/7"; without one the path ends at
		// "prefs".
		super(session, "services/zalbera/vmail/prefs" + (original.containsKey("id") ? ("/" + original.get("id")) : ""), original);
	}


	@Override
	protected boolean hasId() {
		return true;
	}
	
	public String getId() {
		return getStringValue("id");
	}	
	
	public Number getPin() {
		return getNumberValue("pin");
	}	
	public Vmail setPin(Number pin) {
		putChange("pin", pin);
		return this;
	}	
	
	public String getCountry() {
		return getStringValue("country");
	}	
	public Vmail setCountry(String country) {
		putChange("country", country);
		return this;
	}	
	
	public String getGreetingFile() {
		return getStringValue("greetingFile");
	}	
	public Vmail setGreetingFile(String greetingFile) {
		putChange("greetingFile", greetingFile);
		return this;
	}	
	
	public String getNameFile() {
		return getStringValue("nameFile");
	}	
	public Vmail setNameFile(String nameFile) {
		putChange("nameFile", nameFile);
		return this;
	}	
	
	/**
	 * Returns null when voiceFont is absent; "us_en_male" maps to US_EN_MALE.
	 */
	public VoiceFont getVoiceFont() {
		VoiceFont out = null;
		String s = getStringValue("voiceFont");
		if (s != null) {			
			out = voiceFontMap.get(s);
		}
		return out;
	}
	public Vmail setVoiceFont(VoiceFont voiceFont) {
		putChange("voiceFont", voiceFontMap.getKey(voiceFont));
		return this;
	}	
	
	@Override
	public Vmail save() {
		return (Vmail)super.save();
	}
	
	@Override
	public Vmail create() {
		throw new UnsupportedOperationException("You cannot create a Vmail Resource");
	}
	
	@Override
	public Vmail delete() {
		throw new UnsupportedOperationException("You cannot delete a Vmail Resource");
	}
}
