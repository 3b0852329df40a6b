/*
 * Holds the cause of a CCF test result: a numeric code, a detail string and a local or remote
 * source. Unlike CallCause, every field has a chained setter. The source is converted to and from
 * its lowercase wire string through sourceMap.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class CcfTestCause extends ObjectBase {
  
  public static final BiDirectionalMap<String, Source> sourceMap = new BiDirectionalMap<String, Source>();
  static {
  
    sourceMap.put("local", Source.LOCAL);
    sourceMap.put("remote", Source.REMOTE);
  }
  public enum Source { LOCAL, REMOTE }
  
  

  public CcfTestCause(JSONObject obj) { super(obj); }

  public CcfTestCause() { super(new JSONObject()); }

  public Number getCode() { return getNumberValue("code"); }
  
  public CcfTestCause setCode(Number code) 
  {
    putChange("code", code);
    return this;
  }

  public String getDetail() { return getStringValue("detail"); }
  
  public CcfTestCause setDetail(String detail) 
  {
    putChange("detail", detail);
    return this;
  }

  public Source getSource()
  {
    Source out = null;
    String s  = getStringValue("source");
    if (s != null) {
      out = sourceMap.get(s);
    }
    return out;
  }
  
  /**
   * Stores the wire string for the enum, so Source.LOCAL is written as "local".
   */
  public CcfTestCause setSource(Source source) 
  {
    putChange("source", sourceMap.getKey(source));
    return this;
  }

}
