package com.bt.voiceapps.core.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

public class HttpUtils {

	/** Default client connection timeout (60s). */
	private static final int CONNECTION_TIMEOUT = 60000;

	/**
	 * A single client is shared by all callers. The thread-safe connection manager below allows
	 * concurrent requests through it.
	 */
	private static HttpClient mHttpClient;

	static {
		// http uses port 80 and https port 443. https goes through the default SSLSocketFactory.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// Use the verifying socket factory to register the https scheme
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams params = new BasicHttpParams();
		// Increase max total connection to 30
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		// Increase default max connection per route to 30
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		// Disable expect-continue handshake
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		// Set the timeout in milliseconds until a connection is established. 
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data. 
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		mHttpClient = new DefaultHttpClient(cm, params);
	}

	/**
	 * Stream and assemble an {@link HttpEntity} into a byte array. The entity
	 * content is consumed afterwards.
	 * 
	 * @param entity
	 * @return byte array
	 */
	public static byte[] getEntity(HttpEntity entity) {
		// Returns null if the body could not be read. A body over the size limit comes back
		// truncated, without an error.
		InputStream is = null;
		byte[] content = null;

		try {
			is = entity.getContent();
			content = getInputStream(is);
			entity.consumeContent();
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not read entity stream.", e);
			content = null;
		} finally {
			try {
				// Runs on every path, so the entity is released even when reading fails.
				entity.consumeContent();
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		return content;
	}

	/**
	 * Stream in an input stream into a byte array.
	 * 
	 * @param in
	 * @return byte array
	 */
	private static byte[] getInputStream(InputStream in) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(1024 * 16);

		try {
			byte[] tmpBuffer = new byte[1024];
			int nbr;

			// Reading stops at end of stream, or on a read that returns 0 bytes.
			while ((nbr = in.read(tmpBuffer)) > 0) {
				buffer.append(tmpBuffer, 0, nbr);

				// bail if we're getting silly giant files
				if (buffer.length() > 1000 * 1000) {
					Log.e("BTVoiceApps", "Truncating download.");
					return buffer.toByteArray();
				}
			}
			in.close();
		} catch (Exception ex) {
			Log.e("BTVoiceApps", "Could not read entity stream.", ex);
			return null;
		}

		return buffer.toByteArray();
	}

	public static HttpClient getClient() {
		return mHttpClient;
	}

	/**
	 * Helper method for logging a response report
	 * 
	 * @param method
	 * @param responseStatus
	 * @param responseBody
	 */
	public static void logHttpResponse(String method, int responseStatus, String responseBody) {
		Log.d("BTVoiceApps", "*** " + method + ":" + "response status: " + responseStatus);
		if (responseBody != null) {
			Log.d("BTVoiceApps", "*** " + method + ":" + "response body: " + responseBody);
		}
	}

}
