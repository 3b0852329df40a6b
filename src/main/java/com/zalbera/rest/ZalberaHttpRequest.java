package com.zalbera.rest;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.Settings;
import com.zalbera.util.CaseInsensitiveMap;
import com.zalbera.util.CaseInsensitiveString;
import com.zalbera.util.Constants;
import com.zalbera.util.InteractionLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Sends one HTTP request at a time to the platform and keeps its response. Connection, headers,
 * response and tracking id are reset for each request. Body, range and login credentials are not,
 * so they carry over to later calls on the same instance.
 */
public class ZalberaHttpRequest {

	/**
	 * True only when the system property log_response_bodies is "true", ignoring case. It is read
	 * once, at class load.
	 */
	public static boolean log_response_bodies = Boolean.getBoolean("log_response_bodies");

	private boolean isBinaryRequest = false	;
	private String authorizationHeader;
	private String xusername;
	private String xpassword;
	private String trackingId;
	private HttpURLConnection http;
	private byte[] requestBytes;
	private String requestText;
	private Long rangeLower = null;
	private Long rangeUpper = null;
	private Map<String, String> requestHeaders;
	private String contentType;
	private byte[] responseBytes;
	private String responseText;
	private int responseStatus;
	private CaseInsensitiveMap<CaseInsensitiveString, String> responseHeaders;
	private StringBuffer logBuffer;
	private Session zalberaSession;

	public ZalberaHttpRequest(Session session) {
		zalberaSession = session;
	}

	private void addBodyToRequest(byte[] bytes, String ct) {
		requestBytes = bytes;
		contentType = ct;
	}

	private void addBodyToRequest(String text) throws Error {
		try {
			this.requestText = text;
			this.requestBytes = text.getBytes("UTF-8");
			this.contentType = "application/json";
		} catch (UnsupportedEncodingException err) {
			throw new HttpException("Could not encode %e".replaceFirst("%e", text), err);
		}
	}

	/**
	 * Opens the connection but sends nothing; headers wait in requestHeaders until sendHeaders.
	 * Session headers are copied after Accept and can replace it.
	 */
	private void createHttpRequest(String method, String path, String acceptType) {

		http = null;
		requestHeaders = new HashMap<String, String>();
		responseBytes = null;
		responseText = null;
		// Clearing the id gives each request a fresh UUID, which also becomes the OAuth nonce.
		trackingId = null;
		responseHeaders = new CaseInsensitiveMap<CaseInsensitiveString, String>();
		try {
			Proxy p = Settings.getHttpProxy();
			if (p != null) {
				http = (HttpURLConnection) new URL(path).openConnection(p);
			} else {
				http = (HttpURLConnection) new URL(path).openConnection();
			}
			http.setRequestMethod(method);
			// Redirects are not followed, so a 3xx status and its Location reach the caller
			// through getResponseLocation.
			http.setInstanceFollowRedirects(false);
			http.setUseCaches(false);
			http.setDoInput(true);
			if (acceptType != null) {
				requestHeaders.put("Accept", acceptType);
			}
			
			// set custom headers for this session
			if (zalberaSession.getAdditionalHeaders() != null) {
				Iterator<Map.Entry<String, String>> h = zalberaSession.getAdditionalHeaders().entrySet().iterator();
				while (h.hasNext()) {					
					Map.Entry<String, String> e = h.next(); 
					requestHeaders.put(e.getKey(), e.getValue());
				}
			}
			
		} catch (Exception err) {
			throw new HttpException("Could not create an HttpUrlConnection to %e".replaceFirst("%e", path), err);
		}
	}

	/*
	 * Send a delete request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to delete
	 */
	public void delete(String path) {
		sendRequest("DELETE", makePath(path), null);
	}

	/*
	 * Send a get request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to get
	 */
	public void get(String path) {
		get(path, "application/json");
	}

	/*
	 * Send a get request, including a range header, to the Zalbera Platform.
	 */
	public void get(String path, Number startIndex, Number lastIndex) {
		// The range applies only when both bounds are given; 0 and 9 give "Range: 0-9".
		if (startIndex != null && lastIndex != null) {			
			this.rangeLower = startIndex.longValue();
			this.rangeUpper = lastIndex.longValue();
		}
		sendRequest("GET", makePath(path), "application/json");
	}

	/*
	 * Send a get request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to get
	 * 
	 * @param acceptType the expected MIME type of the response
	 */
	public void get(String path, String acceptType) {
		// Any type but application/json marks the response as binary, which keeps its body out of
		// the log. acceptType must not be null.
		isBinaryRequest = !acceptType.equals("application/json");
		sendRequest("GET", makePath(path), acceptType);
	}

	public String getMethod() {
		return http.getRequestMethod();
	}

	public String getPath() {
		return http.getURL().toString();
	}

	public byte[] getRequestBytes() {
		return requestBytes;
	}

	/**
	 * Each call signs afresh with the current time, so the Authorization value differs between
	 * calls. User-Agent is put last and always wins.
	 */
	public Map<CaseInsensitiveString, String> getRequestHeaders() {
		Map<CaseInsensitiveString, String> out = new HashMap<CaseInsensitiveString, String>();
		authorizationHeader = OAuthUtility.getAuthorizationHeader(this);
		out.put(new CaseInsensitiveString("Authorization"), //
				authorizationHeader);
		Iterator<Map.Entry<String, String>> i = requestHeaders.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> e = i.next();
			out.put(new CaseInsensitiveString(e.getKey()), e.getValue());
		}
		
		if (this.rangeLower != null && this.rangeUpper != null) {
			out.put(new CaseInsensitiveString("Range"), this.rangeLower.toString() + "-" + this.rangeUpper.toString());
		}
		
		// A tracking id supplied through session headers is kept, and no generated one is added.
		if (!requestHeaders.containsKey("X-BT-Zalbera-TrackingId")) {
			out.put(new CaseInsensitiveString("X-BT-Zalbera-TrackingId"), getTrackingId());
		}
		out.put(new CaseInsensitiveString("User-Agent"), "zalbera_java_${version}");
		return Collections.unmodifiableMap(out);
	}

	public String getRequestText() {
		return requestText;
	}

	/**
	 * Valid only after a response has been read; returns a copy.
	 */
	public byte[] getResponseBytes() {
		return responseBytes.clone();
	}

	public Map<CaseInsensitiveString, String> getResponseHeaders() {
		return Collections.unmodifiableMap(responseHeaders);
	}

	public String getResponseLocation() {
		return responseHeaders.get("Location");
	}

	public int getResponseStatus() {
		return responseStatus;
	}

	/**
	 * Decodes the body as UTF-8 on first use and caches it.
	 */
	public String getResponseText() {
		if (((responseText == null) && (responseBytes != null))) {
			try {
				responseText = new String(responseBytes, "UTF-8");
			} catch (UnsupportedEncodingException err) {
				throw new HttpException("Could not encode %e".replaceFirst("%e", null), err);
			}
		}
		return responseText;
	}

	public Session getSession() {
		return zalberaSession;
	}

	public String getStreamableUrl(String path) {
		return getStreamableUrl(path, "application/json");
	}

	/**
	 * Signs a GET for uri, then packs every request header into one "h" query parameter. The
	 * headers are name=value pairs joined by "|" and percent-encoded. The signature covers uri
	 * without that parameter, and nothing is sent.
	 */
	public String getStreamableUrl(String path, String acceptType) {
		String uri = makePath(path);
		boolean containsQuery = uri.contains("?");
		createHttpRequest("GET", uri, acceptType);
		Iterator<Map.Entry<CaseInsensitiveString, String>> i = this.getRequestHeaders().entrySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (i.hasNext()) {
			if (sb.length() > 0) {
				sb.append("|");
			}
			Map.Entry<CaseInsensitiveString, String> e = i.next();
			sb.append(e.getKey() + "=" + e.getValue());
		}
		return uri + (containsQuery ? "&" : "?") + "h" + "=" + OAuthUtility.percentEncode(sb.toString());
	}

	public String getTrackingId() {
		if (trackingId == null) {
			trackingId = UUID.randomUUID().toString();
		}
		return trackingId;
	}

	public String getXpassword() {
		return xpassword;
	}

	public String getXuserName() {
		return xusername;
	}

	private String makePath(String path) {
		String uri = path;
		if (uri.substring(0, 1).equalsIgnoreCase("/")) {
			uri = uri.substring(1);
		}
		if (uri.endsWith("/")) {
			uri = uri.substring(0, uri.length() - 1);
		}
		if (!uri.startsWith("http")) {
			String ep = this.zalberaSession.getRestEndpoint();
			if (!ep.endsWith("/")) {
				ep += "/";
			}
			uri = ep + uri;
		}
		return uri;
	}

	/*
	 * Send a post request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to create
	 */
	public void post(String path) {
		// Sends a POST without a body that still carries Content-Type application/json.
		createHttpRequest("POST", makePath(path), "application/json");
		sendRequest("POST", makePath(path), "application/json", false, true);
	}

	/*
	 * Send a post request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to create
	 * 
	 * @param bytes the request entity body
	 */
	public void post(String path, byte[] bytes) {
		post(path, bytes, "application/octet-stream");
	}

	/*
	 * Send a post request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to create
	 * 
	 * @param bytes the request entity body
	 * 
	 * @param contentType the content type of the request entity
	 */
	public void post(String path, byte[] bytes, String contentType) {
		addBodyToRequest(bytes, contentType);
		sendRequest("POST", makePath(path), null);
	}

	/*
	 * Send a post request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to create
	 * 
	 * @param json the request entity body
	 */
	public void post(String path, String json) {
		addBodyToRequest(json);
		sendRequest("POST", makePath(path), null);
	}

	/*
	 * Send a login request to the Zalbera Platform.
	 * 
	 * @param username the username to login with
	 * 
	 * @param password the password to login with
	 */
	public void postLogin(String username, String password) {
		// The credentials travel as x_auth fields in the Authorization header. As a login, the
		// request neither waits for nor triggers reauthentication.
		xusername = username;
		xpassword = password;
		sendRequest("POST", makePath("login"), "application/json", true, true);
	}

	/**
	 * Send a login request to a specific path
	 * 
	 * @param username
	 * @param password
	 * @param path
	 */
	public void postLogin(String username, String password, String path) {
		xusername = username;
		xpassword = password;
		sendRequest("POST", makePath(path), "application/json", true, true);
	}

	/*
	 * Send a put request to the Zalbera Platform.
	 * 
	 * @param path the location of the resource to put
	 * 
	 * @param json the request entity body
	 */
	public void put(String path, String json) {
		addBodyToRequest(json);
		sendRequest("PUT", makePath(path), "application/json");
	}

	private void readHeaders() {		
		int i = 0;
		while (true) {
			// Index 0 holds the status line, whose key is null, so it is skipped. The first null
			// value ends the list, and a repeated header name keeps its last value.
			String v = http.getHeaderField(i);
			if (v == null) {
				return;
			}
			String k = http.getHeaderFieldKey(i);
			if (k != null) {
				logBuffer.append(k + "=" + v + "\n");
				responseHeaders.put(new CaseInsensitiveString(k), v);
			}
			i++;
		}
	}

	private void readResponse() throws HttpException {
		InputStream is;
		try {
			is = http.getInputStream();
		} catch (IOException err) {
			is = http.getErrorStream();
		}

		// A known length reads exactly that many bytes, and -1 reads until end of stream. Zero or
		// no stream leaves an empty array, never null.
		int len = http.getContentLength();
		if ((len > 0) && (is != null)) {
			DataInputStream dis = new DataInputStream(is);
			responseBytes = new byte[len];
			for (int x = 0; x < len; x++) {
				try {
					responseBytes[x] = dis.readByte();
				} catch (IOException err) {
					http.disconnect();
					throw new HttpException("Interrupted while reading from the server", err);
				}
			}
			try {
				dis.close();
			} catch (IOException err) {
				http.disconnect();
				throw new HttpException("Interrupted while reading from the server", err);
			}
		} else if (len == -1 && is != null) {
			// The content length is unknown, so read until the stream is closed
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			try {
				while ((c = is.read()) != -1) {
					baos.write(c);
				}
			} catch (IOException err) {
				http.disconnect();
				throw new HttpException("Interrupted while reading from the server", err);
			}
			responseBytes = baos.toByteArray();
		} else {
			responseBytes = new byte[0];
		}
			
		try {
			// The status is read after the body, so a failure here leaves the body already stored.
			responseStatus = http.getResponseCode();
			logBuffer.append("STATUS " + String.valueOf(responseStatus) + "\n");
		} catch (IOException err) {
			throw new HttpException("Unable to read http response code", err);
		}
	}

	private void sendBody() throws HttpException {
		if (requestBytes != null) {
			if (requestText != null) {
				logBuffer.append(requestText);
			}
			try {
				DataOutputStream out = new DataOutputStream(http.getOutputStream());
				out.write(requestBytes);
				out.flush();
				out.close();
			} catch (IOException err) {
				http.disconnect();
				throw new HttpException("Unable to write to http request stream", err);
			}
		}
	}

	private void sendHeaders() {
		Iterator<Map.Entry<CaseInsensitiveString, String>> i = getRequestHeaders().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<CaseInsensitiveString, String> e = i.next();
			http.addRequestProperty(e.getKey().toString(), e.getValue());
			// the Authorization header can carry the login password, so it is masked in the logs
			String logged = "Authorization".equalsIgnoreCase(e.getKey().toString()) ? "***" : e.getValue();
			Constants.LOG.info("Header: " + e.getKey().toString() + " : " + logged);
			logBuffer.append(e.getKey() + "=" + logged + "\n");
		}
	}

	private void sendRequest(String method, String path, String acceptType) {
		sendRequest(method, path, acceptType, false, false);
	}

	/**
	 * Polls every 100 ms, with no time limit, while the session reauthenticates. An interrupt
	 * aborts the request with a ZalberaException.
	 */
	private void waitForAuthentication() {
		while (zalberaSession.isReauthenticating()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException err) {
				throw new ZalberaException("The request was interrupted while reauthenticating", err);
			}
		}
	}

	/**
	 * isLogin skips the reauthentication wait and the 401 retry. requiresContentTypeHeader forces
	 * a JSON Content-Type.
	 */
	private void sendRequest(String method, String path, String acceptType, boolean isLogin,
			boolean requiresContentTypeHeader) {
		if (!isLogin) {
			waitForAuthentication();
		}
		createHttpRequest(method, path, acceptType);
		if (isLogin || requiresContentTypeHeader) {
			this.requestHeaders.put("Content-Type", "application/json");
		}
		if (this.requestBytes != null) {
			// Output must be enabled before sendBody calls getOutputStream. A body's own content
			// type replaces the JSON default set above.
			http.setDoOutput(true);
			this.requestHeaders.put("Content-Type", this.contentType);
		}
		// logBuffer must exist before sendHeaders, which appends to it.
		logBuffer = new StringBuffer("REQUEST " + getTrackingId() + "\nHTTP "
				+ http.getRequestMethod() + " " + http.getURL().toString() + "\n");
		sendHeaders();
		if (requestBytes != null) {
			logBuffer.append("Content-Length=" + requestBytes.length + "\n");
			if (requestText != null) {
				logBuffer.append(requestText);
			}
		}
		Constants.LOG.info(logBuffer.toString());
		sendBody();
		String tx = null;
		boolean isLogging = InteractionLogger.isLogging();
		if (isLogging) {
			tx = String.valueOf(System.nanoTime());
			InteractionLogger.logHttpRequest(http.getRequestMethod(), http.getURL(), this.getRequestHeaders(),
					this.getRequestText(), tx);
		}
		logBuffer = new StringBuffer("RESPONSE " + getTrackingId() + "\n");
		readHeaders();
		readResponse();
		if (isLogging) {
			InteractionLogger.logHttpResponse(this.getResponseStatus(), this.getResponseHeaders(), this
					.getResponseText(), tx);
		}
		// The body is already buffered, so the connection can close before it is logged.
		http.disconnect();
		logBuffer.append(isBinaryRequest ? "Binary response" : (log_response_bodies ? (this.getResponseText() + "\n") : ""));
		// retry after reauthenticating if authentication failed
		if (responseStatus == 401 && !isLogin) {
			Constants.LOG.warning(logBuffer.toString());
			zalberaSession.reauthenticate();
			waitForAuthentication();
			// The retry counts as a login, so a second 401 goes to the error branch and is thrown.
			// There is never more than one retry.
			sendRequest(method, path, acceptType, true, true);
		// Throw exception if error
		} else if (responseStatus >= 400) {
			Constants.LOG.warning(logBuffer.toString());
			// Any status of 400 or more that is not retried ends as an exception carrying the
			// response text.
			throw HttpException.create(responseStatus, this.getResponseText());
		} else {
			Constants.LOG.info(logBuffer.toString());
		}
	}
}
