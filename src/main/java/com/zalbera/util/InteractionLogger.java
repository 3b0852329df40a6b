/*
 * Builds a JSON record for a domain event, an outgoing HTTP request or an HTTP response, tags it
 * with a "type" field, and appends it to the file named by Settings.getLogPath(). isLogging
 * reports whether that path is set, and the log methods do not check it themselves. The
 * transaction string is written into both request and response records so the two can be matched
 * in the file. Each record is serialized before saveLog is called, so saveLog only deals with
 * plain text and the file.
 */
package com.zalbera.util;

import com.zalbera.ZalberaException;
import com.zalbera.Settings;
import com.zalbera.events.Event;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;

public class InteractionLogger {
	private static final String EVENT = "event";
	private static final String HEADERS = "headers";
	private static final String METHOD = "method";
	private static final String REQUEST = "request";
	private static final String RESPONSE = "response";
	private static final String TRANSACTION = "transaction";
	private static final String URL = "url";

	private InteractionLogger() {

	}

	public static boolean isLogging() {
		return Settings.getLogPath() != null;
	}

	public static void logEvent(Event.Type type, String resourceUri, String userId, JSONObject originalResource, JSONObject delta) {
		JSONObject log = new JSONObject();
		log.put("type", EVENT);
		log.put("eventType", type.toString());
		log.put("resourceUri", resourceUri);
		log.put("userId", userId);
		log.put("originalResource", originalResource);
		log.put("delta", delta);
		saveLog(log.toJSONString());
	}

	public static void logHttpRequest(String requestMethod, URL url, Map<CaseInsensitiveString, String> requestHeaders, String requestText, String transaction) {
		JSONObject log = new JSONObject();
		log.put("type", REQUEST);
		log.put(METHOD, requestMethod);
		log.put(URL, url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : ""));
		log.put(HEADERS, headersToJSON(requestHeaders));
		log.put(REQUEST, requestText);
		log.put(TRANSACTION, transaction);
		saveLog(log.toJSONString());
	}
	
	public static void logHttpResponse(int responseStatus,
			Map<CaseInsensitiveString, String> map, String responseText, String transaction) {
		JSONObject log = new JSONObject();
		log.put("type", RESPONSE);
		// The status goes in as a number, not a string, so it serializes unquoted.
		log.put("status", responseStatus);
		log.put(HEADERS, headersToJSON(map));
		log.put(RESPONSE, responseText);
		log.put(TRANSACTION, transaction);
		saveLog(log.toJSONString());
	}

	/**
	 * The keys stay CaseInsensitiveString objects in the JSONObject and only become JSON names
	 * through their string form when the record is serialized.
	 */
	private static JSONObject headersToJSON(Map<CaseInsensitiveString, String> headers) {
		JSONObject out = new JSONObject();
		for ( Iterator<Map.Entry<CaseInsensitiveString, String>> i = headers.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<CaseInsensitiveString, String> e = i.next();
			out.put(e.getKey(), e.getValue());
		}
		return out;
	}

	/**
	 * Creates the file if it is missing, then appends the record followed by a carriage return as
	 * separator. The file is reopened and closed for every record. IO failures become
	 * ZalberaException without the cause.
	 */
	private static void saveLog(String jsonString) {
		File f = new File(Settings.getLogPath());
		// Only the file itself is created here; its parent directory must already exist, or
		// createNewFile fails and the ZalberaException is thrown.
		if ( !f.exists() ) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				throw new ZalberaException("Cannot log to file " + f.getAbsolutePath());
			}
		}

		try {
			FileWriter fw = new FileWriter(f, true);
			try {
				fw.write(jsonString);
				// The carriage return separates records, so each record ends up on its own line.
				fw.write('\r');
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			throw new ZalberaException("Cannot write to file " + f.getAbsolutePath());
		}
	}
}
