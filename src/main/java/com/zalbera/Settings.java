package com.zalbera;

import com.zalbera.util.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Global SDK settings. The REST endpoint is set in code; the other values have no setter and come
 * from system properties, like ZalberaHttpRequest.log_response_bodies: log_path,
 * http_long_poll_url, xmpp_host (default: the REST endpoint's host), xmpp_port and xmpp_debugger.
 */
public final class Settings {

	private static volatile String restEndpoint;

	/**
	 * Connects to url within timeout (ms) to check its URI, DNS name and SSL certificate chain,
	 * and only then keeps it, ending in "/". On failure the previous endpoint stays.
	 */
	public static void setRestEndpoint(String url, int timeout) {
		String ep = url.endsWith(Constants.SLASH) ? url : url + Constants.SLASH;
		try {
			Proxy p = getHttpProxy();
			URL u = new URL(ep);
			HttpURLConnection c = (HttpURLConnection) (p != null ? u.openConnection(p) : u.openConnection());
			c.setConnectTimeout(timeout);
			c.connect();
			c.disconnect();
		} catch (MalformedURLException e) {
			throw new ZalberaException(Constants.INVALID_URI_ERROR.replace(Constants.ERROR_ARG, url), e);
		} catch (UnknownHostException e) {
			throw new ZalberaException(Constants.DNS_LOOKUP_ERROR + url, e);
		} catch (SSLException e) {
			throw new ZalberaException(Constants.SSL_VALIDATION_ERROR + url, e);
		} catch (IOException e) {
			throw new ZalberaException(Constants.HTTP_URL_CONNECTION_ERROR.replace(Constants.ERROR_ARG, url), e);
		}
		restEndpoint = ep;
	}

	public static String getRestEndpoint() {
		return restEndpoint;
	}

	/**
	 * No proxy is set by the SDK, so connections use the JVM's own proxy selection.
	 */
	public static Proxy getHttpProxy() {
		return null;
	}

	public static URL getHttpLongPollURL() {
		String url = System.getProperty("http_long_poll_url");
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new ZalberaException(Constants.INVALID_URI_ERROR.replace(Constants.ERROR_ARG, String.valueOf(url)), e);
		}
	}

	/**
	 * Null turns interaction logging off.
	 */
	public static String getLogPath() {
		return System.getProperty("log_path");
	}

	public static String getXmppHost() {
		String host = System.getProperty("xmpp_host");
		return host != null ? host : endpoint().getHost();
	}

	public static int getXmppPort() {
		return Integer.getInteger("xmpp_port", Constants.DEFAULT_XMPP_PORT);
	}

	public static boolean showXmppDebugger() {
		return Boolean.getBoolean("xmpp_debugger");
	}

	/**
	 * Scheme, host and port of the REST endpoint followed by /publickey-x509.txt.
	 */
	public static String getZalberaPublicKeyLocation() {
		URL u = endpoint();
		return u.getProtocol() + "://" + u.getAuthority() + Constants.PUBLIC_KEY_PATH;
	}

	private static URL endpoint() {
		try {
			return new URL(restEndpoint);
		} catch (MalformedURLException e) {
			throw new ZalberaException(Constants.INVALID_URI_ERROR.replace(Constants.ERROR_ARG, String.valueOf(restEndpoint)), e);
		}
	}

	private Settings() {
	}
}
