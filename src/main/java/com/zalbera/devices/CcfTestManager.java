package com.zalbera.devices;

import com.zalbera.Session;
import com.zalbera.schema.CcfTest;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Filter;
import com.zalbera.schema.Manager;
import com.zalbera.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * <b>CcfTestManager</b>
 * <p>
 * Manages ccf test records.
 *
 * @see CcfTest
 *
 */
public class CcfTestManager extends Manager {

    private static final String DIVERT_TEL = "divertTel";
    private static final String SINCE_TEST_DATE = "sinceTestDate";

	/**
	 * Instantiate an object for ccf test records management
     * @param session zalbera session to carry out operations
	 */
	public CcfTestManager(Session session) {
		// The collection path comes from the path of a fresh CcfTest.
		super(session, new CcfTest(session).getPath());
	}


    /**
     * Get execution information about each CCF test
     *
     * @param date earliest date to fetch test info
     * @return list of results
     */
    public List<CcfTestHandler> getCcfTestsSinceDate(Date date) {
        // The bound is inclusive, so tests dated exactly at the given date are returned.
        Filter f = new Filter(SINCE_TEST_DATE, Filter.Operator.GREATER_THAN_OR_EQUAL, date);
        return getCollection(new CollectionFilter(Collections.singletonList(f)));
    }


    protected List<CcfTestHandler> getCollection(CollectionFilter filter) {
        // Filter fields are checked against CcfTest.filterMap before any request is made.
        Util.validateFilter(filter, CcfTest.filterMap);
        return (List<CcfTestHandler>) super.getCollection(filter, CcfTestHandler.class);
    }


    /**
     * Get all devices that are currently diverted to a particular URI
     *
     * @param divertUri divert target to look for
     * @return list of results
     */
    public List<CcfTestHandler> getDevicesDivertedToUri(String divertUri) {
        return getCollection(new CollectionFilter(DIVERT_TEL, divertUri));
    }


    /**
     * Fetch all tests that have been executed for a particular device
     *
     * @param deviceUri uri for device to get tests for (e.g. tel:1234)
     * @return list of results
     */
    public List<CcfTestHandler> getTestsForDevice(String deviceUri) {
        return getCollection(new CollectionFilter("testTel", deviceUri));
    }


    /**
     * Run a new test on a particular device, and return results when available
     *
     * @param deviceUri device to test (e.g. tel:1234)
     * @return a ccf test object to maintain independent state
     */
    public CcfTestHandler runTest(String deviceUri) {
        // Blocks the caller until the test's first event arrives. There is no timeout.
        return startNewTest(deviceUri).waitForResult();
    }


    /**
     * Start a new test on a particular device. Method returns immediately as test has not yet executed. This method will return a CcfTestHandler
     * to help you use events to wait for CCF test completion
     *
     * @param deviceUri device to test (e.g. tel:1234)
     * @return a ccf test object to maintain independent state
     */
    public CcfTestHandler startNewTest(String deviceUri) {
        // Returns as soon as the test is created and the handler is listening, before any result
        // exists.
        return new CcfTestHandler(getSession(), deviceUri);
    }

}
