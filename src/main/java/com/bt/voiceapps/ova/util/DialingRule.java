/*
 * Holds one phone-number rewriting rule read from JSON: a regex in match, a replacement in
 * transform, and a type whose value "output" marks an output rule. fromJson reads a "rules" array
 * into a list; matches tests a number after stripping all characters but digits and '+', and
 * format applies the regex replacement while keeping any prefix up to the first colon.
 */
package com.bt.voiceapps.ova.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialingRule {

	public String name;
	public String match;
	public String transform;
	public String type;
	
    /**
     * Compiled from match on first use in matches and then reused, so a later change to match is
     * not picked up.
     */
    private Pattern compiledPattern = null;	
	public static List<DialingRule> fromJson(String json) {
		List<DialingRule> dialingRules = new ArrayList<DialingRule>();
		try {
			JSONObject jobj = new JSONObject(json);
			JSONArray jrules = jobj.getJSONArray("rules");
			// A rule missing any of its four fields is dropped on its own, while a malformed top
			// level or a missing "rules" array returns null rather than an empty list.
			for (int i=0; i<jrules.length(); i++) {
				JSONObject rule = jrules.getJSONObject(i);
				DialingRule ruleObj = fromJson(rule);
				if (ruleObj != null) {
					dialingRules.add(ruleObj);
				}
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not parse devices json array.", e);
			dialingRules = null;
		}
		return dialingRules;
	}

	private static DialingRule fromJson(JSONObject json) {
		DialingRule rule = null;
		try {
			rule = new DialingRule();
			
			rule.name = json.getString("name");
			rule.match = json.getString("match");
			rule.transform = json.getString("transform");
			rule.type = json.getString("type");

		} catch (JSONException e) {
			Log.e("BTVoiceApps", "Error parsing dialing rule: "+json.toString());
			rule = null;
		}
		return rule;
	}
	
	public String toString() {
		return "DialingRule [name=" + name + ", match=" + match
				+ ", transform=" + transform + ", type=" + type + "]";
	}

	public boolean isOutputRule() {
		return "output".equalsIgnoreCase(type);
	}
	
	private Pattern getCompiledPattern()
	{
		if (compiledPattern == null)
		{
			 compiledPattern = Pattern.compile(match);
		}
		
		return compiledPattern;
	}

	public boolean matches(String phone) {

		// For example, "01 234-5" is tested as "012345"; matches() requires the whole string to
		// fit the pattern.
		phone = phone.replaceAll("[^0-9\\+]", "");		

		Log.d("BTVoiceApps", "*** Does "+phone+" match "+match);
		
		Pattern patternCompiled = getCompiledPattern();
		Matcher matcher = patternCompiled.matcher(phone);
		return matcher.matches();
	}

	public String format(String phone) {
		StringBuffer newPhone = new StringBuffer();
		// Example: "tel:01 234" with match "^0" and transform "+44" keeps "tel:", strips the rest
		// to "01234", and returns "tel:+441234".
		int pos = phone.indexOf(":");
		if (pos >= 0) {
			newPhone.append(phone.substring(0, pos+1));
		}
		newPhone.append(phone.replaceAll("[^0-9\\+]", "").replaceAll(match, transform));
		return newPhone.toString();
		
	}
	
}
