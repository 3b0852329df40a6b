package com.zalbera.media;

import com.zalbera.Session;
import com.zalbera.rest.NotFoundException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Collection;
import com.zalbera.schema.Media;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * The Folder represents a logical container for media operation and also with the schema functionality of Zalbera
 * folders of this class can have an eventGroup of mediaEvent associated with it.
 */
public class Folder extends Media {

	private String name;

	protected Folder(Session session, JSONObject json) {
		super(session, json);
		// A folder path is expected as media/domain/folder. For example, "media/d1/greetings"
		// gives the name "greetings"; fewer than three segments throw.
		String[] bits = getPath().split("/");
		this.name = bits[2];
	}

	public Folder(Session session, String folder) {
		super(session, folder);
		this.name = folder;
	}

	/**
	 * Use this method to delete a folder with the path identified by the Media object from the server.
	 */
	@Override
	public Folder delete() {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());

		// The URL is rebuilt from the stored name rather than from getPath.
		http.delete("media/" + getSession().getDomain() + "/" + name);

		// Reached only if the delete request did not throw.
		onDeleted();

		return this;
	}

	public String getFolderPath() {
		return "media/" + getSession().getDomain() + "/" + name;
	}

	public void deleteFile(String filename) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		http.delete("media/" + getSession().getDomain() + "/" + name + "/" + filename);
	}

	public byte[] downloadFile(String filename, File.AcceptType acceptType) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// A null acceptType, or a type missing from ACCEPT_MAP, passes null as the media type.
		http.get("media/" + getSession().getDomain() + "/" + name + "/" + filename, File.ACCEPT_MAP.get(acceptType));
		return http.getResponseBytes();
	}

	public boolean fileExists(String filename) {
		boolean fileExists;
		try {
			// The result is true unless building the File throws NotFoundException; other
			// exceptions propagate.
			getFile(filename);
			fileExists = true;
		} catch (NotFoundException e) {
			fileExists = false;
		}
		return fileExists;
	}

	/**
	 * Returns a file objet by specifying its name.
	 * 
	 * @param filename
	 * @return the file
	 */
	public File getFile(String filename) {
		// The file is addressed relative to this folder's name.
		return new File(getSession(), name, filename);
	}

	/**
	 * This method returns a list of the files contained in a folder
	 * 
	 * @return an unmodifiable list with the files
	 */
	public List<File> getFiles() {
		// The caller gets a read-only view, so add and remove throw UnsupportedOperationException.
		return Collections.unmodifiableList((List<File>) Collection.getCollection(getSession(), "media/"
				+ getSession().getDomain() + "/" + name, null, File.class));
	}

	/**
	 * Uploads a file to a folder and returns a new instance of the file
	 * 
	 * @param filename
	 *            name assigned to the file once it is stored on the server
	 * @param contents
	 *            byte array with the file data
	 * @return a file instance representing the uploaded file during this invocation
	 */
	public File uploadFile(String filename, byte[] contents) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// The contents are posted as the raw request body to media/domain/folder/filename.
		http.post("media/" + getSession().getDomain() + "/" + name + "/" + filename, contents);
		return new File(getSession(), name, filename);
	}
}
