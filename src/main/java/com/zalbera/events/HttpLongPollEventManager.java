/*
 * Receives events over one long-lived HTTP GET and feeds them into the shared eventing pipeline.
 * Constructing the manager stops any earlier poller threads and starts one new thread running
 * run(), which opens the configured long-poll URL and reads the response body line by line. Each
 * line is parsed as a JSON object, built into an Event and passed to publishEvent, which routes it
 * to matching topics. stop() clears topics through the base class, then disconnects the open
 * connection so the blocking read ends.
 */
package com.zalbera.events;

import com.zalbera.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HttpLongPollEventManager extends EventingManager implements Runnable {

    /**
     * Static so that a later construction can find and stop the threads started by an earlier one.
     */
    static List<Thread> runningThreads = new ArrayList<Thread>();

    HttpURLConnection poller;

    protected HttpLongPollEventManager() {
	for (Thread rT : runningThreads) {
	    rT.stop();
	}
	runningThreads.clear();
	Thread t = new Thread(this);
	runningThreads.add(t);
	t.start();
    }

    @Override
    public void stop() {
	super.stop();
	// Copied to a local so the null check and the disconnect act on the same reference.
	HttpURLConnection p = poller;
	if (p != null) {
	    p.disconnect();
	}
    }

    @Override
    public void run() {
	BufferedReader in = null;
	try {
	    poller = (HttpURLConnection) Settings.getHttpLongPollURL().openConnection();
	    poller.setRequestMethod("GET");
	    poller.setDoInput(true);

	    // Start polling
	    poller.connect();
	    poller.getResponseCode();

	    InputStream inputStream = poller.getInputStream();
	    in = new BufferedReader(new InputStreamReader(inputStream));

	    String inputLine;
	    while ((inputLine = in.readLine()) != null) {
		// A line that fails to parse only prints a stack trace; catching here keeps the loop
		// reading later lines.
		try {
		    propogateEvent(inputLine);
		} catch (RuntimeException e) {
		    e.printStackTrace();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    if (poller != null) {
		poller.disconnect();
	    }
	}
    }

    private void propogateEvent(String inputLine) {
	JSONObject o = (JSONObject) JSONValue.parse(inputLine);
	String resourceUri = (String) o.get("resourceUri");
	String userId = (String) o.get("userId");
	String eventType = (String) o.get("eventType");
	JSONObject originalResource = (JSONObject) o.get("originalResource");
	JSONObject delta = (JSONObject) o.get("delta");
	Event e = new Event(resourceUri, userId, eventType, originalResource, delta,
		o.toJSONString());
	publishEvent(e);
    }

}
