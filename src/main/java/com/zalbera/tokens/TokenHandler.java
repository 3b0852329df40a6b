/*
 * Wraps a token so that its access policies can be listed and added. Policies are read from
 * policies/<user id>/<token id>. Each addPolicy call creates one policy and returns the handler,
 * so calls can be chained.
 */
package com.zalbera.tokens;

import com.zalbera.Session;
import com.zalbera.schema.Collection;
import com.zalbera.schema.Policy;
import com.zalbera.schema.Token;
import com.zalbera.util.Constants;

import java.util.List;

import org.json.simple.JSONObject;

public class TokenHandler extends Token {
	private static final String POLICIES = "policies";

	public TokenHandler(Token token) {
		super(token.getSession(), token.getJson());
		// Keeps the wrapped token's path in uri, so the handler addresses the same resource as the
		// token it was built from.
		uri = token.getPath();
	}
	
	public TokenHandler(Session session) {
		super(session);
	}

	protected TokenHandler(Session session, JSONObject original) {
		super(session, original);
	}

	@SuppressWarnings("unchecked")
	public List<Policy> getPolicies() {
		return (List<Policy>) Collection.getCollection(getSession(), POLICIES + Constants.SLASH + getSession().getUserId() + Constants.SLASH + getId(), null, Policy.class);
	}

	public TokenHandler addPolicy(String uri, Policy.Method method, String params) {
		Policy policy = new Policy(getSession(), getId());
		policy.setMethod(method);
		policy.setUri(uri);
		policy.setParams(params);
		// create() runs at once, so each call makes its own policy tied to this token's id.
		policy.create();
		return this;
	}
}
