/*
 * Describes a request to collect DTMF digits on a call: whether buffered tones are flushed, which
 * tones stop collection, a maximum digit count, an overall timeout and a maximum gap between
 * digits. Every field is a plain get/set pair on the JSON, and setters return this for chaining.
 */
package com.zalbera.schema;

import org.json.simple.JSONObject;

public class CallRequestDTMF extends ObjectBase {
  
  

  public CallRequestDTMF(JSONObject obj) { super(obj); }

  /**
   * Starts from an empty JSON object so a request can be built field by field with the chained
   * setters.
   */
  public CallRequestDTMF() { super(new JSONObject()); }

  public Boolean getFlushTones() { return getBooleanValue("flushTones"); }
  
  public CallRequestDTMF setFlushTones(Boolean flushTones) 
  {
    putChange("flushTones", flushTones);
    return this;
  }

  public String getStopTones() { return getStringValue("stopTones"); }
  
  public CallRequestDTMF setStopTones(String stopTones) 
  {
    putChange("stopTones", stopTones);
    return this;
  }

  public Number getMaxDigits() { return getNumberValue("maxDigits"); }
  
  public CallRequestDTMF setMaxDigits(Number maxDigits) 
  {
    putChange("maxDigits", maxDigits);
    return this;
  }

  public Number getTimeOut() { return getNumberValue("timeOut"); }
  
  public CallRequestDTMF setTimeOut(Number timeOut) 
  {
    putChange("timeOut", timeOut);
    return this;
  }

  public Number getMaxInterval() { return getNumberValue("maxInterval"); }
  
  public CallRequestDTMF setMaxInterval(Number maxInterval) 
  {
    putChange("maxInterval", maxInterval);
    return this;
  }

}
