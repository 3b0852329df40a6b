/*
 * Checks the REST client's rules without a server or Android. The Authorization header is read out
 * of a streamable URL, split into fields by SessionTest.fields and verified with
 * SessionTest.signed against a fixed consumer and token secret. The remaining tests render
 * CollectionFilter query strings, validate filter names against each resource's filterMap and
 * probe the range checks. Each rejection must surface as ZalberaException through assertRejected.
 */
package com.zalbera;

import static org.junit.Assert.*;

import com.zalbera.rest.OAuthUtility;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Call;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Filter;
import com.zalbera.schema.Message;
import com.zalbera.util.Util;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/** OAuth header and signature, filter rendering, filter validation and range limits. */
public class RulesTest {

	@Test
	public void percentEncodingFollowsRfc3986() {
		// Only unreserved characters survive: space, '*', '+', '/' and '=' are escaped and '~' is
		// kept; null encodes to the empty string.
		assertEquals("a%20b%2A~%2B%2F%3D", OAuthUtility.percentEncode("a b*~+/="));
		assertEquals("", OAuthUtility.percentEncode(null));
	}

	@Test
	public void headerSignsUrlWithoutDefaultPortAndWithAccessSecret() throws Exception {
		// Overriding the getters supplies a token and secret without a login, so no request is
		// sent.
		Session s = new Session("ck", "cs") {
			public String getAccessToken() { return "tok"; }
			public String getAccessSecret() { return "ts"; }
		};
		// The explicit :443 and the unsorted query exercise both normalisations the signature
		// needs.
		String url = new ZalberaHttpRequest(s).getStreamableUrl("https://h.example:443/api/calls/u1?b=2&a=1");
		// The headers follow "&h=" as one encoded value of name=value pairs joined by '|'.
		String headers = URLDecoder.decode(url.substring(url.indexOf("&h=") + 3), "UTF-8");
		String auth = null;
		for (String h : headers.split("\\|"))
			if (h.startsWith("Authorization="))
				auth = h.substring("Authorization=".length());
		assertTrue(auth, auth.startsWith("OAuth realm=\"http://oauth.zalbera.com\",oauth_consumer_key=\"ck\",oauth_signature_method=\"HMAC-SHA1\",oauth_timestamp=\""));
		Map<String, String> f = SessionTest.fields(auth);
		assertEquals("tok", f.get("oauth_token"));
		// The tracking header reuses the nonce, so the two values of one request match.
		assertTrue(headers.contains("X-BT-Zalbera-TrackingId=" + f.get("oauth_nonce")));
		// The signed base drops the default port and sorts the query; changing b to 3 breaks the
		// match, which shows the query is covered by the signature.
		assertTrue(SessionTest.signed("GET", "https://h.example/api/calls/u1", "b=2&a=1", new byte[0], f, "ts"));
		assertFalse(SessionTest.signed("GET", "https://h.example/api/calls/u1", "b=3&a=1", new byte[0], f, "ts"));
	}

	@Test
	public void filtersRenderAsQueryTerms() {
		Filter since = new Filter("oldest", new Date(1577934245000L));
		Filter or = new Filter("active", Filter.Operator.NOT_EQUALS, true, Filter.CombinationOperator.OR);
		// NOT_EQUALS renders as "!=", the plain constructor as "==", and the OR combination puts
		// '|' before its term; the date is written in UTC with a trailing Z.
		assertEquals("?oldest==2020-01-02T03:04:05Z|active!=true", new CollectionFilter(Arrays.asList(since, or)).toString());
	}

	@Test
	public void filterNamesMustBeInTheResourceMap() {
		// With no filter, or a filter holding only a range, no field name needs checking, so even
		// a null map passes.
		Util.validateFilter(null, null);
		Util.validateFilter(new CollectionFilter(0, 24), null);
		Util.validateFilter(new CollectionFilter("oldest", new Date()), Call.filterMap);
		Util.validateFilter(new CollectionFilter(Arrays.asList(new Filter("status", "new"), new Filter("type", "voice"))), Message.filterMap);
		// "status" is a Message filter but not a Call filter; with a null map any named filter is
		// rejected.
		assertRejected(() -> Util.validateFilter(new CollectionFilter("status", "new"), Call.filterMap));
		assertRejected(() -> Util.validateFilter(new CollectionFilter("status", "new"), null));
	}

	@Test
	public void rangesNeedBothEndsInOrderAndAtMost25Apart() {
		// 5 to 30 is the widest span allowed: 30 - 5 = 25, while 0 to 26 below spans 26 and fails.
		assertEquals(25L, new CollectionFilter(5, 30).getLastInRange().longValue() - 5);
		// Equal ends make a one-item page.
		assertTrue(new CollectionFilter(3, 3).isPaging());
		assertRejected(() -> new CollectionFilter(0, 26));
		assertRejected(() -> new CollectionFilter(5, 4));
		assertRejected(() -> new CollectionFilter(1, null));
		assertRejected(() -> new CollectionFilter((java.util.List<Filter>) null, null, null));
	}

	static void assertRejected(Runnable r) {
		try {
			r.run();
			// fail throws AssertionError, which the catch does not take, so a call that is not
			// rejected fails the test.
			fail();
		} catch (ZalberaException e) {
			// expected
		}
	}
}
