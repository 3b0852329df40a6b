/*
 * Models a call-forwarding test resource that is created once and then only observed. The client
 * sets the test and divert numbers before creation. Status, test date, app URI and guid come back
 * from the platform. delete and save are refused. Because the class handles events, incoming
 * changes go to update, which turns a status change to "passed" or "failed" into a CcfTestEvent
 * broadcast to listeners.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.events.Event;
import com.zalbera.util.BiDirectionalMap;

import java.util.Date;
import java.util.Observable;

import org.json.simple.JSONObject;

public class CcfTest extends Resource {
  
  /**
   * Maps event names to the CcfTestEvent constants that update broadcasts.
   */
  public static final BiDirectionalMap<String, CcfTestEvent> ccfTestEventMap = new BiDirectionalMap<String, CcfTestEvent>();
  static {
  
    ccfTestEventMap.put("failed", CcfTestEvent.FAILED);
    ccfTestEventMap.put("passed", CcfTestEvent.PASSED);
  }
  public enum CcfTestEvent { FAILED, PASSED }
  
  /**
   * Opts this resource into event delivery, which is what makes update get called with change
   * events.
   */
  @Override public boolean handlesEvents() { return true; }

  /**
   * Maps filter field names such as "sinceTestDate" to Filter constants.
   */
  public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap<String, Filter>();
  static {
  
    filterMap.put("divertTel", Filter.DIVERT_TEL);
    filterMap.put("sinceTestDate", Filter.SINCE_TEST_DATE);
    filterMap.put("status", Filter.STATUS);
    filterMap.put("testTel", Filter.TEST_TEL);
  }
  public enum Filter { DIVERT_TEL, SINCE_TEST_DATE, STATUS, TEST_TEL }
  
  /**
   * Maps the status strings stored in the JSON to Status constants; getStatus reads through it.
   */
  public static final BiDirectionalMap<String, Status> statusMap = new BiDirectionalMap<String, Status>();
  static {
  
    statusMap.put("failed", Status.FAILED);
    statusMap.put("passed", Status.PASSED);
    statusMap.put("pending", Status.PENDING);
  }
  public enum Status { FAILED, PASSED, PENDING }
  
  @Override protected boolean hasId() { return true; }
  

  public CcfTest(Session session)  { super(session, "services/zalbera/ccfTest");}

  /**
   * Addresses an existing test by id and marks it created, so the two number setters will throw.
   */
  public CcfTest(Session session, String ccfTestId ) { super(session, "services/zalbera/ccfTest/" + ccfTestId ); created = true;}

  protected CcfTest(Session session, JSONObject original) {
    // The URI is built the same way as for Carrier: "services/zalbera/ccfTest/<id>" when the JSON
    // has an id, otherwise the collection path.
    super(session, "services/zalbera/ccfTest" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
  }

  /**
   * Delegates copying to Resource, passing on whether a refresh is forced.
   */
  protected CcfTest(CcfTest ccftest, boolean forceRefresh) {
    super(ccftest, forceRefresh);
  }

  

  public String getId() { return getStringValue("id"); }
  
  

  public String getTestTel() { return getStringValue("testTel"); }
  
  /**
   * The test and divert numbers define the test, so both can be set only before create; after that
   * they throw an Error.
   */
  public CcfTest setTestTel(String testTel) 
  {
    if (isCreated()) throw new Error("You cannot change this");
    putChange("testTel", testTel);
    return this;
  }

  public String getDivertTel() { return getStringValue("divertTel"); }
  
  public CcfTest setDivertTel(String divertTel) 
  {
    if (isCreated()) throw new Error("You cannot change this");
    putChange("divertTel", divertTel);
    return this;
  }

  /**
   * The test date, app URI, guid and status have no setters because they are only read back.
   */
  public Date getTestDate() { return getDateValue("testDate"); }
  
  

  public String getAppURI() { return getStringValue("appURI"); }
  
  

  public String getGuid() { return getStringValue("guid"); }
  
  

  public Status getStatus()
  {
    Status out = null;
    String s  = getStringValue("status");
    if (s != null) {
      out = statusMap.get(s);
    }
    return out;
  }
  
  @Override public CcfTest create() { return (CcfTest)super.create(); }

  /**
   * A test can be created and read but never removed, so this throws instead of calling Resource.
   */
  @Override public CcfTest delete() { throw new UnsupportedOperationException("You cannot delete a CcfTest Resource"); }

  /**
   * Likewise, no field can be changed after creation, so save always throws.
   */
  @Override public CcfTest save() { throw new UnsupportedOperationException("You cannot modify a CcfTest Resource"); }


  /**
   * Runs Resource's own update first, then reads the event's changes. A delta of
   * {"status":"passed"} broadcasts PASSED, {"status":"failed"} broadcasts FAILED, and "pending" or
   * a delta without status broadcasts nothing. The argument must be an Event or the cast throws.
   */
  @Override
  public void update(Observable o, Object arg) {
    super.update(o, arg);
    Event e = (Event)arg;
    JSONObject delta = e.getChanges();
    if (delta.containsKey("status") && delta.get("status").equals("passed")) broadcastEvent(CcfTestEvent.PASSED);
    if (delta.containsKey("status") && delta.get("status").equals("failed")) broadcastEvent(CcfTestEvent.FAILED);
  }
  

}
