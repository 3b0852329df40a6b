/*
 * Read-only view of the DTMF digits received on a call and the time they arrived.
 */
package com.zalbera.schema;

import java.util.Date;

import org.json.simple.JSONObject;

public class CallReceivedDTMF extends ObjectBase {
  
  

  public CallReceivedDTMF(JSONObject obj) { super(obj); }

  

  public Date getTime() { return getDateValue("time"); }

  public String getDigits() { return getStringValue("digits"); }

}
