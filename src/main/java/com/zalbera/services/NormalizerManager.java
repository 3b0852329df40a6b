/*
 * Turns telephone numbers into Normalizer results by building one GET query per request against
 * the normalizer service and reading the reply as a collection. The two-argument list method does
 * the work, and the other three forms funnel into it. The single-number form wraps the number in a
 * one-item list, and the forms without a dial plan take it from the session's user.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.schema.Collection;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Normalizer;
import com.zalbera.util.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

public class NormalizerManager extends Manager {
	private static final String NORMALIZER_SERVICE_URI = "services/zalbera/normalizer";
	private static final String ORIGINAL_QUERY_PART = "original";
	private static final String DIALPLAN_QUERY_PART = "dialplan";

	public NormalizerManager(Session session) {
		super(session, NORMALIZER_SERVICE_URI);
	}

	@SuppressWarnings("unchecked")
	public List<Normalizer> normalizeNumbers(List<String> telephoneNumbers, String dialPlan) {
		// With numbers ["123", "456"] and dial plan "uk", this builds
		// "services/zalbera/normalizer?dialplan=uk&original=123&original=456".
		StringBuilder sb = new StringBuilder(NORMALIZER_SERVICE_URI + Constants.QUESTION_MARK);
		// The dial plan is always the first query parameter, and each number then adds its own
		// repeated original parameter, in list order.
		sb.append(DIALPLAN_QUERY_PART + Constants.EQUALS + encode(dialPlan));
		for(String telephoneNumber : telephoneNumbers) {
			sb.append(Constants.AMPERSAND + ORIGINAL_QUERY_PART + Constants.EQUALS + encode(telephoneNumber));
		}
		return (List<Normalizer>) Collection.getCollection(getSession(), sb.toString(), null, Normalizer.class);
	}

	public Normalizer normalizeNumber(String telephoneNumber, String dialPlan) {
		// Takes the first entry of the reply, so an empty reply makes get(0) throw
		// IndexOutOfBoundsException.
		return normalizeNumbers(Collections.singletonList(telephoneNumber), dialPlan).get(0);
	}

	public Normalizer normalizeNumber(String telephoneNumber) {
		return normalizeNumber(telephoneNumber, getSession().getUser().getDialPlan());
	}

	public List<Normalizer> normalizeNumbers(List<String> telephoneNumbers) {
		return normalizeNumbers(telephoneNumbers, getSession().getUser().getDialPlan());
	}

	private static String encode(String value) {
		try {
			// String.valueOf turns a null value into the text "null" before it is encoded.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only wraps the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
