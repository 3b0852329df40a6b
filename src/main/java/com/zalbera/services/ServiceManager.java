/*
 * Lists the services at the "services" path by fetching that collection, unfiltered, as Service
 * objects.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Service;

import java.util.List;

public class ServiceManager extends Manager {
	private static final String SERVICES = "services";

	public ServiceManager(Session session) {
		super(session, SERVICES);
	}

	@SuppressWarnings("unchecked")
	public List<Service> getServices() {
		// A null filter is passed, so no filter narrows the list.
		return (List<Service>) super.getCollection(null,Service.class);
	}

}
