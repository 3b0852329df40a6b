package com.zalbera.devices;

import com.zalbera.ZalberaException;
import com.zalbera.Session;
import com.zalbera.events.EventListener;
import com.zalbera.schema.CcfTest;
import com.zalbera.schema.Resource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONObject;

/**
 * <b>CcfTestHandler Object</b>
 * <p>
 * This class is a normal CcfTest record for devices, with the added functionality of event handling
 * This allows waiting for the result of the CcfTest record
 *
 *
 */
public class CcfTestHandler extends CcfTest implements EventListener {

    private volatile BlockingQueue<CcfTest.CcfTestEvent> events;

    protected CcfTestHandler(Session session, JSONObject original) {
        super(session, original);
    }

    public CcfTestHandler(Session session, String deviceUri) {
        super(session);
        // The test is created on the server before binding, so the record exists when listening
        // starts.
        this.setTestTel(deviceUri).create();
        //this listener will process when you call waitForResult; events are collected from binding on
        events = new LinkedBlockingQueue<CcfTestEvent>(5);
        this.bind();
        this.addEventListener(this);
    }

    @Override
    public void onEvent(Resource resource, Enum<?> event) {
        //if the events blocking queue is initiated - that's because a result is awaited by waitForResult
        //we can add the event to the queue - it'll unblock as soon as the first one has arrived
        //otherwise, the event is ignored
        BlockingQueue<CcfTest.CcfTestEvent> queue = events;
        if (queue != null)
            queue.offer((CcfTestEvent)event);
    }

    /**
     * Add ability to wait for the result of a ccf test when it's returned - this is a handler method and should be used for calling a CCF test synchronously
     * @return the test that has now been executed
     */
    public CcfTestHandler waitForResult() {
        // A fresh queue is created unless one is already collecting. The offer in onEvent drops events
        // once five are waiting untaken.
        if (events == null)
            events = new LinkedBlockingQueue<CcfTestEvent>(5);
        // Blocks with no timeout until one event arrives. Events that arrive after events is reset
        // to null are dropped.
        try {
            //once we can take the first item off the blocking queue, we know the test has finished
            events.take();
        }
        catch (InterruptedException e) {
            // An interruption surfaces as an unchecked ZalberaException.
            throw new ZalberaException("Waiting for the ccf test result was interrupted", e);
        }

        //stop collecting further events
        events = null;

        return this;
    }

}
