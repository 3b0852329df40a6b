package com.zalbera;

import com.zalbera.rest.NotAuthorizedException;
import com.zalbera.rest.ReauthenticationFailedException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.User;
import com.zalbera.util.Constants;
import com.zalbera.util.QueryString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A consumer (application) session on the platform and, after login, the user logged on through it.
 * Equality is identity.
 */
public class Session {

	private final String consumerToken;
	private final String secretKey;
	private final Map<String, String> additionalHeaders = new HashMap<String, String>();
	private final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());
	private volatile String accessToken;
	private volatile String accessSecret;
	private volatile String loggedOnUserId;
	private volatile String domain;
	private volatile boolean reauthenticating;
	private String username;
	private String password;

	public Session(String consumerToken, String secretKey) {
		this.consumerToken = consumerToken;
		this.secretKey = secretKey;
	}

	/**
	 * xAuth login: POST {endpoint}login with the credentials in the signed Authorization header. A
	 * 401 is thrown as NotAuthorizedException. The reply body is form-encoded, values percent-encoded:
	 *   oauth_token=<access token>&oauth_token_secret=<token secret>&userId=<user id>&domain=<domain>
	 */
	public Session login(String username, String password) {
		this.username = username;
		this.password = password;
		// The login is signed with the consumer secret alone, never with an earlier token.
		accessToken = null;
		accessSecret = null;
		ZalberaHttpRequest http = new ZalberaHttpRequest(this);
		http.postLogin(username, password);
		QueryString reply = new QueryString(http.getResponseText());
		accessToken = decode(reply.getValue(Constants.OAUTH_TOKEN));
		accessSecret = decode(reply.getValue(Constants.OAUTH_TOKEN_SECRET));
		loggedOnUserId = decode(reply.getValue(Constants.USER_ID));
		domain = decode(reply.getValue(Constants.DOMAIN));
		return this;
	}

	private static String decode(String value) {
		try {
			return value == null ? null : URLDecoder.decode(value, Constants.ENCODING);
		} catch (UnsupportedEncodingException err) {
			throw new ZalberaException(Constants.ENCODE_ERROR.replace(Constants.ERROR_ARG, value), err);
		}
	}

	/**
	 * Logs in again with the stored credentials after a request met a 401. Requests wait while this
	 * runs; a concurrent call returns at once. A rejected login throws
	 * ReauthenticationFailedException.
	 */
	public void reauthenticate() {
		synchronized (this) {
			if (reauthenticating) {
				return;
			}
			reauthenticating = true;
		}
		try {
			login(username, password);
		} catch (NotAuthorizedException err) {
			throw new ReauthenticationFailedException();
		} finally {
			reauthenticating = false;
		}
	}

	public boolean isReauthenticating() {
		return reauthenticating;
	}

	public String getConsumerToken() {
		return consumerToken;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessSecret() {
		return accessSecret;
	}

	/**
	 * Headers sent with every request of this session; callers may add to the map.
	 */
	public Map<String, String> getAdditionalHeaders() {
		return additionalHeaders;
	}

	public String getRestEndpoint() {
		return Settings.getRestEndpoint();
	}

	public String getZalberaPublicKeyLocation() {
		return Settings.getZalberaPublicKeyLocation();
	}

	/**
	 * Null until a login succeeds.
	 */
	public String getLoggedOnUserId() {
		return loggedOnUserId;
	}

	/**
	 * The user addressed by user-scoped resources (devices, tokens, policies); the logged-on user.
	 */
	public String getUserId() {
		return loggedOnUserId;
	}

	/**
	 * The user whose calls, messages and conferences are addressed; the logged-on user.
	 */
	public String getActiveUserId() {
		return loggedOnUserId;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * The user resource, loaded on first read.
	 */
	public User getUser() {
		return new User(this, getUserId());
	}

	public String getXmppUsername() {
		return username;
	}

	public String getXmppPassword() {
		return password;
	}

	public void subscribed(String topicUri) {
		topics.add(topicUri);
	}

	public void unsubscribed(String topicUri) {
		topics.remove(topicUri);
	}
}
