/*
 * Builds the value of an OAuth Authorization header for a Zalbera HTTP request and signs it with
 * HMAC-SHA1. The URL's query parameters are merged with the oauth and x_auth parameters into a map
 * sorted by name. The method, the normalized URL and the joined parameters form the string that is
 * signed. The key joins the session's percent-encoded secret key and access secret. A request
 * body, when present, is signed with the same key, and that signature is both signed as a
 * parameter and added to the header.
 */
package com.zalbera.rest;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.util.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.zalbera.util.Base64;

public class OAuthUtility {

	private static final String ENCODED_ASTERIX = "%2A";
	/**
	 * Replaces the plus that URLEncoder produces for a space. A literal plus was already encoded
	 * as %2B, so only spaces are affected.
	 */
	private static final String ENCODED_PLUS = "%20";
	private static final String ENCODED_TILDE = "%7E";
	private static final String JAVA_HMAC_SHA1 = "HmacSHA1";
	private static final String COLON_SLASH_SLASH = "://";
	private static final String HTTPS_PREFIX = "https";
	private static final String TILDE = "~";
	private static final String PLUS = "+";

	private static final String OAUTH_PREFIX = "OAuth ";
	private static final String OAUTH_REALM = "realm=\"http://oauth.zalbera.com\"";
	private static final String XOAUTH_BODY_SIGNATURE = "xoauth_body_signature";
	private static final String OAUTH_SIGNATURE = "oauth_signature";
	private static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
	private static final String OAUTH_HMAC_SHA1 = "HMAC-SHA1";
	private static final String OAUTH_TIMESTAMP = "oauth_timestamp";
	private static final String OAUTH_NONCE = "oauth_nonce";
	private static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	private static final String XOAUTH_BODY_SIGNATURE_METHOD = "xoauth_body_signature_method";
	/**
	 * Opens the body-signature part of the header. The caller appends the percent-encoded
	 * signature and SLASH_QUOTE to close it.
	 */
	private static final String BODY_SIGNATURE_PREFIX = ", " + XOAUTH_BODY_SIGNATURE_METHOD + "=\"" + OAUTH_HMAC_SHA1 + "\", " + XOAUTH_BODY_SIGNATURE + "=\"";
	private static final String SLASH_QUOTE = "\"";
	private static final String X_AUTH_USERNAME = "x_auth_username";
	private static final String X_AUTH_PASSWORD = "x_auth_password";
	private static final String SIGNING_ERROR = "Error signing request";

	/**
	 * normalizeURL leaves out these ports for their own scheme, so an explicit :80 or :443 signs
	 * the same as no port.
	 */
	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int DEFAULT_HTTPS_PORT = 443;

	/**
	 * Returns the Base64 form of the HMAC-SHA1 of bytes, keyed by the UTF-8 bytes of secret. Every
	 * checked failure becomes a ZalberaException.
	 */
	private static String calculateHMACSHA1(byte[] bytes, String secret) {
		SecretKeySpec signingKey;
		try {
			byte[] keyBytes = secret.getBytes("UTF-8");
			signingKey = new SecretKeySpec(keyBytes, JAVA_HMAC_SHA1);
			Mac mac = Mac.getInstance(JAVA_HMAC_SHA1);
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(bytes);
			String out = Base64.encodeToString(rawHmac);
			return out;
		} catch (UnsupportedEncodingException err) {
			throw new ZalberaException(SIGNING_ERROR, err);
		} catch (NoSuchAlgorithmException err) {
			throw new ZalberaException(SIGNING_ERROR, err);
		} catch (InvalidKeyException err) {
			throw new ZalberaException(SIGNING_ERROR, err);
		}
	}

	/**
	 * Signs with the request's own session, URL and method. The request must already have a
	 * connection for getPath and getMethod to work.
	 */
	public static String getAuthorizationHeader(ZalberaHttpRequest http) {
		return getAuthorizationHeader(http, http.getSession(), null, null);
	}

	/**
	 * A null path takes the URL and the query parameters from http, and a null method takes http's
	 * method, so http may be null only when both are given. The session must never be null.
	 */
	public static String getAuthorizationHeader(ZalberaHttpRequest http, Session session, String path, String method) {
		String bodySignature = "";
		String bodySignatureHeader = "";
		// When there is no body, bodySignature stays empty, so the body parameters below are
		// skipped and nothing is added to the header.
		if (http != null && http.getRequestBytes() != null) {
			bodySignature = signForOAuth(session, http.getRequestBytes());
			bodySignatureHeader = BODY_SIGNATURE_PREFIX + percentEncode(bodySignature) + SLASH_QUOTE;
		}

		String normalizedUrl;
		if (path == null) {
			normalizedUrl = normalizeURL(http.getPath());
		} else {
			normalizedUrl = path;
		}

		// The request's tracking id doubles as the nonce, so the nonce matches the
		// X-BT-Zalbera-TrackingId header unless a session header replaced that.
		String nonce = null;
		if (http != null) {
			nonce = http.getTrackingId();
		} else {
			nonce = UUID.randomUUID().toString();
		}
		// The value is in milliseconds. The same string is both signed and sent in the header, as
		// the nonce is.
		String timestamp = Long.toString(System.currentTimeMillis());

		SortedMap<String, NameValuePair> oAuthParameters = null;
		// Query parameters are signed only when the URL comes from the request. With an explicit
		// path, only the parameters added below are signed.
		if (path == null) {
			oAuthParameters = populateMapForQueryString(http.getPath());
		} else {
			oAuthParameters = new TreeMap<String, NameValuePair>();
		}
		// Each put is keyed by name, so a query parameter with the same name is replaced by the
		// oauth value.
		oAuthParameters.put(OAUTH_CONSUMER_KEY, //
				new NameValuePair(OAUTH_CONSUMER_KEY, session.getConsumerToken()));
		oAuthParameters.put(OAUTH_NONCE, //
				new NameValuePair(OAUTH_NONCE, nonce));
		oAuthParameters.put(OAUTH_SIGNATURE_METHOD, //
				new NameValuePair(OAUTH_SIGNATURE_METHOD, OAUTH_HMAC_SHA1));
		oAuthParameters.put(OAUTH_TIMESTAMP, //
				new NameValuePair(OAUTH_TIMESTAMP, timestamp));
		if (bodySignature.length() > 0) {
			oAuthParameters.put(XOAUTH_BODY_SIGNATURE, //
					new NameValuePair(XOAUTH_BODY_SIGNATURE, bodySignature));
			oAuthParameters.put(XOAUTH_BODY_SIGNATURE_METHOD, //
					new NameValuePair(XOAUTH_BODY_SIGNATURE_METHOD, OAUTH_HMAC_SHA1));
		}
		if ((http != null) && (http.getXpassword() != null)) {
			oAuthParameters.put(X_AUTH_PASSWORD, //
					new NameValuePair(X_AUTH_PASSWORD, http.getXpassword()));
		}
		if ((http != null) && (http.getXuserName() != null)) {
			oAuthParameters.put(X_AUTH_USERNAME, //
					new NameValuePair(X_AUTH_USERNAME, http.getXuserName()));
		}

		if (session.getAccessToken() != null) {
			oAuthParameters.put("oauth_token", //
					new NameValuePair("oauth_token", session.getAccessToken()));
		}

		// The TreeMap iterates in String order, so the parameters are joined sorted by name, for
		// example oauth_consumer_key before oauth_nonce. The joined string is percent-encoded as a
		// whole in the next statement.
		StringBuffer paramBuffer = new StringBuffer();
		int i = 0;
		for (Map.Entry<String, NameValuePair> entry : oAuthParameters.entrySet()) {
			if (i > 0) {
				paramBuffer.append("&");
			}
			NameValuePair nvp = entry.getValue();
			paramBuffer.append(nvp.toString());
			i++;
		}
		String stringToSign = ((method == null) ? http.getMethod() : method) + "&" + percentEncode(normalizedUrl) + "&"
				+ percentEncode(paramBuffer.toString());

		String signature;
		try {
			signature = signForOAuth(session, stringToSign.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException err) {
			throw new ZalberaException(SIGNING_ERROR, err);
		}

		// Only the signature and the password are percent-encoded here. The other values are added
		// as they are.
		StringBuffer ah = new StringBuffer();
		ah.append(OAUTH_PREFIX);
		ah.append(OAUTH_REALM + ",");
		ah.append(OAUTH_CONSUMER_KEY + "=\"" + session.getConsumerToken() + "\"");
		ah.append("," + OAUTH_SIGNATURE_METHOD + "=\"" + OAUTH_HMAC_SHA1 + "\"");
		ah.append("," + OAUTH_TIMESTAMP + "=\"" + timestamp + "\"");
		ah.append("," + OAUTH_NONCE + "=\"" + nonce + "\"");
		ah.append("," + OAUTH_SIGNATURE + "=\"" + percentEncode(signature) + "\"");
		if (session.getAccessToken() != null) {
			ah.append(",oauth_token=\"" + session.getAccessToken() + "\"");
		}
		ah.append(bodySignatureHeader);
		if ((http != null) && (http.getXpassword() != null)) {
			ah.append("," + X_AUTH_PASSWORD + "=\"" + percentEncode(http.getXpassword()) + "\"");
		}
		if ((http != null) && (http.getXuserName() != null)) {
			ah.append("," + X_AUTH_USERNAME + "=\"" + http.getXuserName() + "\"");
		}
		return ah.toString();
	}

	private static String normalizeURL(String path) {
		URL url;
		try {
			url = new URL(path);
		} catch (MalformedURLException err) {
			throw new ZalberaException(SIGNING_ERROR, err);
		}
		StringBuffer sb = new StringBuffer();
		sb.append(url.getProtocol().toLowerCase(Locale.ENGLISH));
		sb.append(COLON_SLASH_SLASH);
		sb.append(url.getHost());
		if ((url.getPort() > 0)
				&& !(url.getProtocol().equalsIgnoreCase("http") && url.getPort() == DEFAULT_HTTP_PORT)
				&& !(url.getProtocol().equalsIgnoreCase(HTTPS_PREFIX) && url.getPort() == DEFAULT_HTTPS_PORT)) {
			sb.append(":").append(url.getPort());
		}
		sb.append(url.getPath());
		return sb.toString();
	}

	/**
	 * A null input gives an empty string. Example: "a b*~" is encoded by URLEncoder as a+b*%7E,
	 * and the three replacements then make it a%20b%2A~. The tilde is restored, the asterisk is
	 * encoded and the space becomes %20.
	 */
	public static String percentEncode(String stringToEncode) {
		String result = "";
		if (stringToEncode != null) {
			try {
				result = URLEncoder.encode(stringToEncode, "UTF-8")//
						.replace(ENCODED_TILDE, TILDE) //
						.replace("*", ENCODED_ASTERIX) //
						.replace(PLUS, ENCODED_PLUS);
			} catch (UnsupportedEncodingException err) {
				throw new ZalberaException(SIGNING_ERROR, err);
			}
		}
		return result;
	}

	/**
	 * Values are kept exactly as they appear in the URL, and a name with no "=" gets an empty
	 * value. When a name repeats, the last occurrence wins.
	 */
	private static SortedMap<String, NameValuePair> populateMapForQueryString(String path) {
		URL url;
		try {
			url = new URL(path);
		} catch (MalformedURLException err) {
			throw new ZalberaException(SIGNING_ERROR, err);
		}
		String s = url.getQuery();
		TreeMap<String, NameValuePair> map = new TreeMap<String, NameValuePair>();
		if (s != null) {
			String[] p = s.split("&");
			for (String e : p) {
				String[] nvp = e.split("=");
				String name = nvp[0];
				String value = (nvp.length > 1) ? nvp[1] : "";
				map.put(nvp[0], new NameValuePair(name, value));
			}
		}
		return map;
	}

	private static String signForOAuth(Session session, byte[] requestBytes) {
		// A null access secret percent-encodes to an empty string, so the key then ends with "&".
		String secret = percentEncode(session.getSecretKey()) + "&" + percentEncode(session.getAccessSecret());
		return calculateHMACSHA1(requestBytes, secret);
	}

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private OAuthUtility() {
		// do nothing
	}

}
