/*
 * Lists and creates tokens, handing each one back as a TokenHandler so its policies can then be
 * managed.
 */
package com.zalbera.tokens;

import com.zalbera.Session;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Token;

import java.util.List;

public class TokenManager extends Manager {

	public TokenManager(Session session) {
		// The base path comes from a throwaway Token, which keeps the manager and Token on the
		// same path.
		super(session,new Token(session).getPath());
	}

	public List<TokenHandler> getAllTokensForUser() {
		return getCollection(null);
	}

	@SuppressWarnings("unchecked")
	public List<TokenHandler> getCollection(CollectionFilter filter) {
		return (List<TokenHandler>) super.getCollection(filter, TokenHandler.class);
	}

	public TokenHandler createToken() {
		// The new token is created first and then wrapped, and the wrapper takes its JSON and
		// path.
		return new TokenHandler(new Token(getSession()).create());
	}
}
