package com.zalbera.devices;

import com.zalbera.Session;
import com.zalbera.schema.Carrier;
import com.zalbera.schema.Manager;

import java.util.List;

/**
 * <b>CarrierManager</b>
 * <p>
 * Manages provider networks. These are external networks that can be accessed from within MaaS9 platform.
 *
 */

public class CarrierManager extends Manager {
	/**
	 * Instantiate a new provider manager object
	 */
	public CarrierManager(Session session) {
		// The collection path comes from the path of a fresh Carrier.
		super(session, new Carrier(session).getPath());
	}

	/**
	 * @return all Provider (Carriers) attached to your MaaS account.
	 */
	public List<Carrier> getAllCarriers() {
		return this.getCollection();
	}


	protected List<Carrier> getCollection() {
		// A null filter fetches every carrier, unfiltered.
		return (List<Carrier>) super.getCollection(null, Carrier.class);
	}
}
