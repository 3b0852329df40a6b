/*
 * Creates a manager rooted at a new Template's path, so its base path is whatever Template
 * reports.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.schema.Manager;
import com.zalbera.schema.Template;

public class TemplateManager extends Manager {
	
	public TemplateManager(Session session) {
		super(session, new Template(session).getPath());
	}

}
