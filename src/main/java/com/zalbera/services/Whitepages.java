/*
 * Looks up directory entries for a telephone number by fetching the complete collection under the
 * whitepages path plus that number.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.schema.Collection;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Whitepage;
import com.zalbera.util.Constants;

import java.util.List;

public class Whitepages extends Manager {
	private static final String SERVICES_ZALBERA_WHITEPAGES = "services/zalbera/whitepages";

	public Whitepages(Session session) {
		super(session,SERVICES_ZALBERA_WHITEPAGES);
	}

	/**
	 * Unlike the normalizer's query values, the number gets no URL encoding here, and the results
	 * come back as a list of Whitepage objects.
	 */
	@SuppressWarnings("unchecked")
	public List<Whitepage> lookup(String telephoneNumber) {
		// The number is appended as given. "5551234" gives "services/zalbera/whitepages/5551234".
		return (List<Whitepage>) Collection.getCompleteCollection(getSession(), getPath() + Constants.SLASH + telephoneNumber, null, Whitepage.class);
	}
}
