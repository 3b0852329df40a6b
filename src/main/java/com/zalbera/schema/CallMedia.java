/*
 * Wraps one JSON media item for call playback, holding its type, value, length and offset. Each
 * getter reads the underlying JSON object. Each setter records the change with putChange and
 * returns the same object, so calls can be chained. The type travels as a lowercase string and is
 * converted through typeMap in both directions.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class CallMedia extends ObjectBase {
  
  /**
   * Links each lowercase wire string to its Type constant. getType uses it forward and setType
   * uses it in reverse, so both directions use the same table.
   */
  public static final BiDirectionalMap<String, Type> typeMap = new BiDirectionalMap<String, Type>();
  static {
  
    typeMap.put("digits", Type.DIGITS);
    typeMap.put("duration", Type.DURATION);
    typeMap.put("file", Type.FILE);
    typeMap.put("money", Type.MONEY);
    typeMap.put("month", Type.MONTH);
    typeMap.put("number", Type.NUMBER);
    typeMap.put("rank", Type.RANK);
    typeMap.put("string", Type.STRING);
    typeMap.put("time", Type.TIME);
    typeMap.put("weekday", Type.WEEKDAY);
    typeMap.put("year", Type.YEAR);
  }
  public enum Type { DIGITS, DURATION, FILE, MONEY, MONTH, NUMBER, RANK, STRING, TIME, WEEKDAY, YEAR }
  
  

  public CallMedia(JSONObject obj) { super(obj); }

  public CallMedia() { super(new JSONObject()); }

  public Type getType()
  {
    Type out = null;
    String s  = getStringValue("type");
    if (s != null) {
      out = typeMap.get(s);
    }
    return out;
  }
  
  /**
   * Stores the wire string rather than the enum, so setType(Type.MONEY) writes "money", which
   * getType maps back to Type.MONEY.
   */
  public CallMedia setType(Type type) 
  {
    putChange("type", typeMap.getKey(type));
    return this;
  }

  public String getValue() { return getStringValue("value"); }
  
  public CallMedia setValue(String value) 
  {
    putChange("value", value);
    return this;
  }

  public Number getLength() { return getNumberValue("length"); }
  
  public CallMedia setLength(Number length) 
  {
    putChange("length", length);
    return this;
  }

  public Number getOffset() { return getNumberValue("offset"); }
  
  public CallMedia setOffset(Number offset) 
  {
    putChange("offset", offset);
    return this;
  }

}
