package com.zalbera.schema;

import com.zalbera.Session;

import org.json.simple.JSONObject;

/**
 * Particular zalbera services are managed as resources. Templates cannot be
 * modified or deleted through this class, only created.
 */
public class Template extends Resource {
	/**
	 * Constructor for a new template to be created
	 * @param session Session to which the new resource is bound
	 */
	public Template(Session session) {
		// A new template is posted to the collection path and starts neither loaded nor created.
		super(session, "services/zalbera/templates");
	}

	/**
	 * Protected constructor wrapping an existing template
	 * @param session The session for which we are downloading the collection.
	 * @param json The JSON of the template
	 */
	protected Template(Session session, JSONObject json) {
		// Wraps listed JSON with a null path, already loaded and created.
		super(session, null, json);
	}

	/**
	 * Sets the file URI, which is a reference for the template
	 * @param md5Sum Free string identifier for this template
	 * @return Itself, for fluent-ish methods
	 * @throws Error If this object is already created
	 */
	public Template setFileURI(String md5Sum) {
		// The fileURI is fixed once created. This throws Error, not ZalberaException.
		if (isCreated()) throw new Error("You cannot change this");
		putChange("fileURI", md5Sum);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#create()
	 */
	@Override
	public Template create() {
		return (Template) super.create();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#delete()
	 */
	@Override
	public Template delete() {
		// Templates can only be created, so delete and save both throw.
		throw new UnsupportedOperationException("You cannot delete a Template Resource");
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalbera.schema.Resource#save()
	 */
	@Override
	public Template save() {
		throw new UnsupportedOperationException("You cannot modify a Template Resource");
	}
}
