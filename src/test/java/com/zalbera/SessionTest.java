/*
 * Runs the REST client against an HttpServer on a free loopback port that answers 401 to any
 * request whose OAuth signature does not verify. handle rebuilds each signature with signed and
 * hmac, using the consumer secret "cs" and the token secret paired with the current validToken. It
 * then answers by path: login hands out a new numbered token and secret, status/<code> replies
 * with that code, and the voicemail path serves a 30-item list in Range pages. The static
 * password, token, login count and request log are shared by all tests, so tests compare against
 * current values and restore what they change.
 */
package com.zalbera;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalbera.messages.MessageManager;
import com.zalbera.messages.MessageHandler;
import com.zalbera.rest.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.*;

/** Login, reauthentication, error statuses and paging against an in-test server that checks every OAuth signature. */
public class SessionTest {

	static HttpServer server;
	/**
	 * The space and '+' in the password make the client percent-encode x_auth_password, which
	 * fields decodes before the compare.
	 */
	static String password = "p w+1", validToken, validSecret;
	/**
	 * Counts successful logins; each token and secret name is built from it.
	 */
	static int logins;
	static List<String> seen = new ArrayList<String>();

	@BeforeClass
	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", SessionTest::handle);
		server.start();
		// The endpoint keeps the "/api" prefix that handle routes on.
		Settings.setRestEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/api", 2000);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Base64 HMAC-SHA1 of text keyed by pct(consumer secret)&pct(token secret). */
	static String hmac(byte[] text, String consumerSecret, String tokenSecret) throws Exception {
		// With no token the secret is "", so the key ends in '&'.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((OAuthUtility.percentEncode(consumerSecret) + "&" + OAuthUtility.percentEncode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text));
	}

	/** Header fields, with the percent-encoded ones decoded. */
	static Map<String, String> fields(String header) throws IOException {
		// A TreeMap keeps the fields sorted by name, which signed relies on to build the signature
		// base in sorted order.
		Map<String, String> f = new TreeMap<String, String>();
		for (String p : header.substring("OAuth ".length()).split(",")) {
			String[] kv = p.trim().split("=", 2);
			// Strips the surrounding quotes; only the three listed fields are URL-decoded, the
			// others are kept as sent.
			String v = kv[1].substring(1, kv[1].length() - 1);
			f.put(kv[0], kv[0].matches("oauth_signature|xoauth_body_signature|x_auth_password") ? URLDecoder.decode(v, "UTF-8") : v);
		}
		return f;
	}

	/** True if the header signs method, url (scheme://host[:port]/path), raw query params and its own fields. */
	static boolean signed(String method, String url, String query, byte[] body, Map<String, String> f, String tokenSecret) throws Exception {
		TreeMap<String, String> params = new TreeMap<String, String>(f);
		// The realm and the signature itself are not part of the signed base.
		params.remove("realm");
		String sig = params.remove("oauth_signature");
		// Query params are merged raw, as the client signs them; a param with no '=' counts as an
		// empty value.
		if (query != null)
			for (String p : query.split("&"))
				params.put(p.split("=")[0], p.split("=").length > 1 ? p.split("=")[1] : "");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		String base = method + "&" + OAuthUtility.percentEncode(url) + "&" + OAuthUtility.percentEncode(sb.toString());
		// A body signature is checked only when the request carries a body, against an HMAC of the
		// raw bytes with the same key.
		return sig.equals(hmac(base.getBytes("UTF-8"), "cs", tokenSecret))
				&& (body.length == 0 || f.get("xoauth_body_signature").equals(hmac(body, "cs", tokenSecret)));
	}

	static void handle(HttpExchange x) throws IOException {
		// Raw path and query are used so that they compare with the encoded text the client
		// signed.
		String path = x.getRequestURI().getRawPath(), q = x.getRequestURI().getRawQuery(), reply = "";
		InputStream in = x.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) body.write(c);
		int status = 200;
		try {
			Map<String, String> f = fields(x.getRequestHeaders().getFirst("Authorization"));
			String token = f.get("oauth_token");
			// No token means a login, signed with the consumer secret alone; the current token
			// uses its secret; any other token, such as one a test made stale, has no secret and
			// gets 401.
			String secret = token == null ? "" : token.equals(validToken) ? validSecret : null;
			// The base URL is rebuilt from the server's own address and port plus the path,
			// without the query.
			if (secret == null || !signed(x.getRequestMethod(), "http://127.0.0.1:" + server.getAddress().getPort() + path, q, body.toByteArray(), f, secret)) {
				status = 401;
			} else if (path.equals("/api/login")) {
				if (!password.equals(f.get("x_auth_password")) || !"bob".equals(f.get("x_auth_username"))) {
					status = 401;
				} else {
					logins++;
					validToken = "t" + logins;
					validSecret = "s+" + logins;
					// The secret holds '+' but is sent as %2B, so the client must decode it to
					// sign later requests.
					reply = "oauth_token=" + validToken + "&oauth_token_secret=s%2B" + logins + "&userId=u1&domain=ova_bt_com";
				}
			} else if (path.startsWith("/api/status/")) {
				// 12 is the length of "/api/status/", so "/api/status/404" answers 404.
				status = Integer.parseInt(path.substring(12));
				// A query changes the body text, which lets a 500 be read as not found.
				reply = q == null ? "failed" : "No entity found for query";
			} else if (path.equals("/api/messages/u1")) {
				String range = x.getRequestHeaders().getFirst("Range");
				seen.add(q + " " + range);
				int lo = range == null ? 0 : Integer.parseInt(range.split("-")[0]);
				// Without Range the first 25 items go out; the end is clamped to 29, the last of
				// 30, so "25-49" gives 25 to 29.
				int hi = Math.min(29, range == null ? 24 : Integer.parseInt(range.split("-")[1]));
				StringBuilder arr = new StringBuilder("[");
				for (int i = lo; i <= hi; i++)
					arr.append(i > lo ? "," : "").append("{\"id\":\"m" + i + "\",\"status\":\"new\",\"type\":\"voice\"}");
				reply = arr + "]";
				// The total after '/' tells the client how many items there are to page through.
				x.getResponseHeaders().add("Content-Range", lo + "-" + hi + "/30");
			}
		} catch (Exception e) {
			// Any failure, such as a missing Authorization header making fields throw, becomes a
			// 500 carrying the exception text.
			status = 500;
			reply = e.toString();
		}
		byte[] out = reply.getBytes("UTF-8");
		// A length of -1 tells HttpServer that there is no response body.
		x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	static Session login() {
		return new Session("ck", "cs").login("bob", password);
	}

	@Test
	public void loginKeepsTokenSecretUserAndDomain() {
		Session s = login();
		// The count is shared with earlier tests, so the token is compared with the current one
		// rather than with "t1".
		assertEquals("t" + logins, s.getAccessToken());
		assertEquals("s+" + logins, s.getAccessSecret());
		assertEquals("u1", s.getLoggedOnUserId());
		assertEquals("u1", s.getActiveUserId());
		assertEquals("ova_bt_com", s.getDomain());
	}

	@Test
	public void wrongPasswordIsNotAuthorized() {
		Session s = new Session("ck", "cs");
		try {
			s.login("bob", "wrong");
			fail();
		} catch (NotAuthorizedException e) {
			assertEquals(401, e.getErrorCode().intValue());
		}
		assertNull(s.getLoggedOnUserId());
	}

	@Test
	public void expiredTokenReauthenticatesAndRetriesWithBody() {
		Session s = login();
		int before = logins;
		// Makes the session's token unknown to the server, so the PUT gets 401, the session logs
		// in again and resends the request with its body.
		validToken = "expired";
		ZalberaHttpRequest http = new ZalberaHttpRequest(s);
		http.put("status/200", "{\"a\":1}");
		assertEquals(200, http.getResponseStatus());
		assertEquals(before + 1, logins);
		assertEquals("t" + logins, s.getAccessToken());
		assertFalse(s.isReauthenticating());
	}

	@Test
	public void rejectedReauthenticationFails() {
		Session s = login();
		validToken = "expired";
		// The new login is refused as well; finally restores the password for later tests, and the
		// next login replaces the stale token.
		password = "changed";
		try {
			new ZalberaHttpRequest(s).get("status/200");
			fail();
		} catch (ReauthenticationFailedException e) {
			assertFalse(s.isReauthenticating());
		} finally {
			password = "p w+1";
		}
	}

	@Test
	public void errorStatusesMapToExceptions() {
		Session s = login();
		// 410 has no subclass of its own; "500?q" adds a query so that the server's not-found text
		// turns a 500 into NotFoundException.
		Object[][] cases = { { "400", BadRequestException.class }, { "402", InsufficientCreditException.class },
				{ "403", ForbiddenException.class }, { "404", NotFoundException.class }, { "405", MethodNotAllowedException.class },
				{ "406", NotAcceptableException.class }, { "409", ConflictException.class }, { "410", HttpException.class },
				{ "415", UnsupportedMediaTypeException.class }, { "500", PlatformException.class },
				{ "500?q", NotFoundException.class }, { "503", ServiceUnavailableException.class },
				{ "504", GatewayTimeoutException.class } };
		for (Object[] c : cases) {
			try {
				new ZalberaHttpRequest(s).get("status/" + c[0]);
				fail("" + c[0]);
			} catch (HttpException e) {
				assertEquals("" + c[0], c[1], e.getClass());
				// The first three characters give the expected code, so "500?q" still expects 500.
				assertEquals(Integer.valueOf(((String) c[0]).substring(0, 3)), e.getErrorCode());
			}
		}
	}

	@Test
	public void voicemailQueryFetchesEveryPageByRange() {
		// seen is shared, so entries from earlier tests are cleared first.
		seen.clear();
		List<MessageHandler> l = new MessageManager(login()).getUndeletedVoicemail();
		assertEquals(30, l.size());
		// The first request has no Range and gets items 0 to 24 of 30; the client then asks for
		// exactly 25-29 with the same query.
		assertEquals(Arrays.asList("status!=deleted&type==voice null", "status!=deleted&type==voice 25-29"), seen);
	}
}
