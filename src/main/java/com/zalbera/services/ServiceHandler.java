/*
 * Gives the services package a Service subtype whose protected constructor builds one from a
 * session and its JSON object.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.schema.Service;

import org.json.simple.JSONObject;

public class ServiceHandler extends Service {

	protected ServiceHandler(Session session, JSONObject original) {
		super(session, original);
	}

}
