/*
 * Models a carrier resource under the "services/zalbera/carriers" path. It covers the carrier's
 * description, locale, call-forwarding prefix, suffix and cancel codes, divert availability and
 * SMS email domain. The constructor chosen sets the resource URI and whether it already exists.
 * The id can only be set before creation. create, delete and save defer to Resource and only
 * narrow the return type.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

public class Carrier extends Resource {
  
  /**
   * Tells Resource that this type is addressed by an id.
   */
  @Override protected boolean hasId() { return true; }
  

  /**
   * Points at the collection path and leaves the resource uncreated, so an id may still be set
   * before create.
   */
  public Carrier(Session session)  { super(session, "services/zalbera/carriers");}

  /**
   * Addresses an existing carrier by id and marks it created, which makes setId throw from then
   * on.
   */
  public Carrier(Session session, String carrierId ) { super(session, "services/zalbera/carriers/" + carrierId ); created = true;}

  /**
   * URI comes from the JSON "id" when present, e.g. id "abc" gives "services/zalbera/carriers/abc";
   * without one, the collection path is used.
   */
  protected Carrier(Session session, JSONObject original) {
    super(session, "services/zalbera/carriers" + (original.containsKey("id") ? "/" + original.get("id") : ""), original);
  }

  

  public String getId() { return getStringValue("id"); }
  
  /**
   * An id becomes part of the URI once the resource exists, so changing it afterwards is refused
   * with an Error.
   */
  @Override
  public Carrier setId(String id) 
  {
    if (isCreated()) throw new Error("You cannot change this");
    putChange("id", id);
    return this;
  }

  public String getDescription() { return getStringValue("description"); }
  
  public Carrier setDescription(String description) 
  {
    putChange("description", description);
    return this;
  }

  /**
   * The msisdn is read-only here because no setter exists.
   */
  public String getMsisdn() { return getStringValue("msisdn"); }
  
  

  public String getLocale() { return getStringValue("locale"); }
  
  public Carrier setLocale(String locale) 
  {
    putChange("locale", locale);
    return this;
  }

  public String getCcfPrefix() { return getStringValue("ccfPrefix"); }
  
  public Carrier setCcfPrefix(String ccfPrefix) 
  {
    putChange("ccfPrefix", ccfPrefix);
    return this;
  }

  public String getCcfSuffix() { return getStringValue("ccfSuffix"); }
  
  public Carrier setCcfSuffix(String ccfSuffix) 
  {
    putChange("ccfSuffix", ccfSuffix);
    return this;
  }

  public String getCcfCancel() { return getStringValue("ccfCancel"); }
  
  public Carrier setCcfCancel(String ccfCancel) 
  {
    putChange("ccfCancel", ccfCancel);
    return this;
  }

  public Boolean isDivertAvailable() { return getBooleanValue("divertAvailable"); }
  
  public Carrier setDivertAvailable(Boolean divertAvailable) 
  {
    putChange("divertAvailable", divertAvailable);
    return this;
  }

  public String getSmsEmailDomain() { return getStringValue("smsEmailDomain"); }
  
  public Carrier setSmsEmailDomain(String smsEmailDomain) 
  {
    putChange("smsEmailDomain", smsEmailDomain);
    return this;
  }

  /**
   * These overrides only cast the result of Resource's operations back to Carrier, so callers can
   * chain Carrier setters after them.
   */
  @Override public Carrier create() { return (Carrier)super.create(); }

  @Override public Carrier delete() { return (Carrier)super.delete(); }

  @Override public Carrier save() { return  (Carrier)super.save(); }

}
