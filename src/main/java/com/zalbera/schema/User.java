/*
 * Models a user account at "users" or "users/<id>". Billing id is stored as a string and exposed
 * as an enum through a static two-way map. The password is only written after encryption with the
 * session's public key location. Login, domain and billing id can be set only before the user
 * exists: their setters throw Error once isCreated reports true. Create, save and delete defer to
 * Resource and narrow the result to User.
 */
package com.zalbera.schema;

import com.zalbera.Session;
import com.zalbera.util.BiDirectionalMap;
import com.zalbera.util.Crypto;

import java.util.Date;

import org.json.simple.JSONObject;

public class User extends Resource {
	
	public static enum Filter { CREATED_BY, DIAL_PLAN, DOMAIN, FIRST_NAME, ID, LAST_NAME, LOGIN };
	/**
	 * Maps each filter field to its wire name, for example FIRST_NAME and "firstName".
	 */
	public static final BiDirectionalMap<String, Filter> filterMap = new BiDirectionalMap <String, Filter>();
	static {
		filterMap.put("createdBy", Filter.CREATED_BY);
		filterMap.put("dialPlan", Filter.DIAL_PLAN);
		filterMap.put("domain", Filter.DOMAIN);
		filterMap.put("firstName", Filter.FIRST_NAME);
		filterMap.put("id", Filter.ID);
		filterMap.put("lastName", Filter.LAST_NAME);
		filterMap.put("login", Filter.LOGIN);
	}
	
	public static enum BillingId { BT_RETAIL, BT_WHOLESALE, MINI_BILLING };
	/**
	 * Billing ids in JSON are strings such as "btWholesale", translated to and from this enum.
	 */
	public static final BiDirectionalMap<String, BillingId> billingIdMap = new BiDirectionalMap <String, BillingId>();
	static {
		billingIdMap.put("btRetail", BillingId.BT_RETAIL);
		billingIdMap.put("btWholesale", BillingId.BT_WHOLESALE);
		billingIdMap.put("miniBilling", BillingId.MINI_BILLING);
	}	
	
	/**
	 * Collection path with no id, for a new user that create will add.
	 */
	public User(Session session) {
		super(session, "users");
	}
	
	public User(Session session, String id) {
		super(session, "users/" + id);
		// Addressing the user by id marks it as existing by setting created.
		this.created = true;
	}
	
	protected User(Session session, JSONObject original) {
		// An original with id "42" gives "users/42"; without one the path is "users".
		super(session, "users" + (original.containsKey("id") ? ("/" + original.get("id")) : ""), original);
	}
	
	@Override
	protected boolean hasId() {
		return true;
	}
	
	public String getId() {
		return getStringValue("id");
	}	
	
	public String getLogin() {
		return getStringValue("login");
	}	
	public User setLogin(String login) {
		// Login is fixed once the user exists. The check runs before putChange, so no change is
		// recorded when it throws.
		if (this.isCreated()) {
			throw new Error("You cannot change this");
		} else {
			putChange("login", login);
		}
		return this;
	}
	
	/**
	 * Only the encrypted form is put into the changes. It is encrypted with the key at the
	 * session's Zalbera public key location.
	 */
	public User setPassword(String password) {
		putChange("password", new Crypto().encrypt(password, getSession().getZalberaPublicKeyLocation()));
		return this;
	}	
	
	public String getFirstName() {
		return getStringValue("firstName");
	}	
	public User setFirstName(String firstName) {
		putChange("firstName", firstName);
		return this;
	}	
	
	public String getLastName() {
		return getStringValue("lastName");
	}	
	public User setLastName(String lastName) {
		putChange("lastName", lastName);
		return this;
	}	
	
	public String getCreatedBy() {
		return getStringValue("createdBy");
	}	
	
	public Date getCreateDate() {
		return getDateValue("createDate");
	}	
	
	public String getDomain() {
		return getStringValue("domain");
	}	
	public User setDomain(String domain) {
		if (this.isCreated()) {
			throw new Error("You cannot change this");
		} else {
			 putChange("domain", domain);
		}
		return this;
	}	
	
	/**
	 * Returns null when billingId is absent; "miniBilling" comes back as MINI_BILLING.
	 */
	public BillingId getBillingId() {
		BillingId out = null;
		String s = getStringValue("billingId");
		if (s != null) {			
			 out = billingIdMap.get(s);
		}
		return out;
	}
	public User setBillingId(BillingId billingId) {
		if (this.isCreated()) {
			throw new Error("You cannot change this");
		} else {
			// Stores the wire string, so BT_RETAIL becomes "btRetail".
			putChange("billingId", billingIdMap.getKey(billingId));
		}
		return this;
	}	
	
	public String getDialPlan() {
		return getStringValue("dialPlan");
	}	
	public User setDialPlan(String dialPlan) {
		putChange("dialPlan", dialPlan);
		return this;
	}	
	
	public Boolean isAppAdmin() {
		return getBooleanValue("appAdmin");
	}	
	public User setAppAdmin(Boolean appAdmin) {
		putChange("appAdmin", appAdmin);
		return this;
	}	
	
	public String getMetadata() {
		// Reads the raw value and converts it with toString. A stored value that is not a string,
		// such as a JSON object, therefore comes back as its text form instead of failing a String
		// cast.
		Object o = getValue("metadata");		
		return o != null ? o.toString() : null;
	}	
	public User setMetadata(String metadata) {
		putChange("metadata", metadata);
		return this;
	}	
	
	@Override
	public User create() {
		return (User)super.create();
	}
	
	@Override
	public User save() {
		return (User)super.save();
	}
	
	@Override
	public User delete() {
		return (User)super.delete();
	}
}
