/*
 * Describes a play request for a call: whether pending tones are flushed, which tones stop
 * playback, and a list of media items. Getters read the JSON and setters record changes fluently.
 * The media list is rebuilt from the stored JSON array on every read.
 */
package com.zalbera.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CallPlay extends ObjectBase {
  
  

  public CallPlay(JSONObject obj) { super(obj); }

  public CallPlay() { super(new JSONObject()); }

  public Boolean getFlushTones() { return getBooleanValue("flushTones"); }
  
  public CallPlay setFlushTones(Boolean flushTones) 
  {
    putChange("flushTones", flushTones);
    return this;
  }

  public String getStopTones() { return getStringValue("stopTones"); }
  
  public CallPlay setStopTones(String stopTones) 
  {
    putChange("stopTones", stopTones);
    return this;
  }

  /**
   * Builds a new list on each call, with one new CallMedia wrapper per array element, so edits to
   * the returned list are not written back. An absent "media" field gives an empty list, not null.
   */
  public List<CallMedia> getMedia()
  {

    List<CallMedia> out = new ArrayList<CallMedia>();
    JSONArray arr = getJsonArray("media");
    if (arr != null) {
      // Each element of the array is assumed to be a JSON object; any other element type fails at
      // the cast.
      for (Iterator<JSONObject> i = arr.iterator(); i.hasNext(); ) {
        JSONObject obj = i.next();
        
        out.add( new CallMedia(obj) );
      }
    }
    return out;
  }
  
  
  /**
   * Passes the list of CallMedia objects straight to putChange, so later reads of the field depend
   * on how ObjectBase stores it.
   */
  public CallPlay setMedia(List<CallMedia> media){

    putChange("media", media);
    return this;
  }

}
