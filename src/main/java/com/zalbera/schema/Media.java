/*
 * Manages the access-control list of a media folder or file, addressed under media/<session
 * domain>/<folder>[/<id>]/acl. Apps and users with read or write access are held as string lists,
 * staged with putChange and persisted through save. Creator, dates, size, domain and folder are
 * exposed through getters only. Both public constructors mark the object as created, and create
 * always throws, so Media objects are reached by reference rather than created here.
 */
package com.zalbera.schema;

import com.zalbera.Session;

import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

public class Media extends Resource  {

	public Media(Session session, String folder) {
		// The folder-level form has no id segment, so folder "pics" gives media/<domain>/pics/acl.
		super(session, "media/" + session.getDomain() + "/" + folder + "/acl");
		this.created = true;
	}

	// Reference
	public Media(Session session, String folder, String id) {
		// The per-item form inserts the id before /acl; folder "pics" and id "a.png" give
		// media/<domain>/pics/a.png/acl.
		super(session, "media/" + session.getDomain() + "/" + folder + "/" + id + "/acl");
		this.created = true;
	}


	protected Media(Session session, JSONObject original) {
		// A missing key drops its segment: {"id":"x"} with no "folder" yields
		// media/<domain>/x/acl, and the /acl suffix is always appended.
		super(session, "media/" + session.getDomain() + (original.containsKey("folder") ? "/" + original.get("folder") : "") + (original.containsKey("id") ? "/" + original.get("id") : "") + "/" + "acl", original);
	}


			@Override
			protected boolean hasId() {
				return true;
			}


			public String getId() {
				return this.getStringValue("id");
			}
			
			@Override
			public Media setId(String id) {
				if (this.isCreated()) {
					throw new Error("You cannot change this");
				}
				this.putChange("id", id);
				return this;
			}
					
								

			/**
			 * This class has no setter for createdBy, so it cannot stage a change to it.
			 */
			public String getCreatedBy() {
				return this.getStringValue("createdBy");
			}
			
															

			public String getCreatedWith() {
				return this.getStringValue("createdWith");
			}
			
															

			public Date getCreateDate() {
				return this.getDateValue("createDate");
			}
			
																

			public List<String> getReadApps() {
				return this.getStringArray("readApps");
			}
			
			/**
			 * The list is staged whole under readApps; the same applies to writeApps, readUsers
			 * and writeUsers.
			 */
			public Media setReadApps(List<String> readApps) {
				this.putChange("readApps", readApps);
				return this;
			}
					
									
								

			public List<String> getWriteApps() {
				return this.getStringArray("writeApps");
			}
			
			public Media setWriteApps(List<String> writeApps) {
				this.putChange("writeApps", writeApps);
				return this;
			}
					
									
								

			public List<String> getReadUsers() {
				return this.getStringArray("readUsers");
			}
			
			public Media setReadUsers(List<String> readUsers) {
				this.putChange("readUsers", readUsers);
				return this;
			}
					
									
								

			public List<String> getWriteUsers() {
				return this.getStringArray("writeUsers");
			}
			
			public Media setWriteUsers(List<String> writeUsers) {
				this.putChange("writeUsers", writeUsers);
				return this;
			}
					
									
															

			public Number getSize() {
				return this.getNumberValue("size");
			}
			
															

			public String getDomain() {
				return this.getStringValue("domain");
			}
			
															

			public String getFolder() {
				return this.getStringValue("folder");
			}
			
															
			@Override
			public Media save () {
				return (Media) super.save();
			}

			@Override
			public Media delete () {
				return (Media) super.delete();
			}

			@Override
			public Media create() {
				// Always throws, because Media objects are obtained only through the referencing
				// constructors.
				throw new UnsupportedOperationException("You cannot create a Media Resource");
			}
			
}
