package com.zalbera.messages;

import com.zalbera.Session;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Dispatch;
import com.zalbera.schema.Manager;

import java.util.List;

/**
 * Manager for the dispatcher collection. Every request is made relative to the dispatcher service
 * path passed to the superclass.
 */
public class DispatchManager extends Manager {

	private static final String SERVICES_ZALBERA_DISPATCHER = "/services/zalbera/dispatcher";

	/**
	 * Constructor for a DispatchManager
	 * @param zalberaSession a current {@link Session}
	 */
	public DispatchManager(Session zalberaSession) {
		super(zalberaSession, SERVICES_ZALBERA_DISPATCHER);
	}

	/**
	 * Gets all dispatchers for the account.
	 * @return a List of {@link Dispatch}
	 */
	public List<Dispatch> getAllDispatchers() {
		// A null filter asks for the whole collection, with no range or field filters.
		return getCollection(null);
	}

	/**
	 * Gets all dispatchers that conform to the submitted filter.
	 * @param collectionFilter a request filter that specifies the parameters
	 * of the requested collection.
	 * @return a List of {@link Dispatch}
	 */
	@SuppressWarnings("unchecked")
	public List<Dispatch> getCollection(CollectionFilter collectionFilter) {
		// The element class is passed in so the list is built from Dispatch objects. The cast only
		// restores the generic type.
		return (List<Dispatch>)super.getCollection(collectionFilter, Dispatch.class);
	}
}
