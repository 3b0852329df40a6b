/*
 * Reads the cause attached to a call from its JSON: a numeric code, a detail string and a source
 * that is turned from its wire string into the Source enum through sourceMap.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class CallCause extends ObjectBase {
  
  public static final BiDirectionalMap<String, Source> sourceMap = new BiDirectionalMap<String, Source>();
  static {
  
    sourceMap.put("local", Source.LOCAL);
    sourceMap.put("remote", Source.REMOTE);
  }
  public enum Source { LOCAL, REMOTE }
  
  

  public CallCause(JSONObject obj) { super(obj); }

  

  public Number getCode() { return getNumberValue("code"); }

  public String getDetail() { return getStringValue("detail"); }

  public Source getSource()
  {
    Source out = null;
    // The source stays null when the field is absent; otherwise the string, such as "remote", is
    // looked up in sourceMap to give Source.REMOTE.
    String s  = getStringValue("source");
    if (s != null) {
      out = sourceMap.get(s);
    }
    return out;
  }

}
