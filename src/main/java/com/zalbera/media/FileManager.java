package com.zalbera.media;

import com.zalbera.Session;
import com.zalbera.rest.NotFoundException;
import com.zalbera.rest.PlatformException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Collection;
import com.zalbera.schema.EventGroups;
import com.zalbera.schema.Manager;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * The FileManager allows operations on media at the domain level, such as uploading a media resource to a path,
 * creating a folder or retrieving a folder for operations relative to the context of the folder. Also this class is
 * used in the retrieval of all the Folders within the server platform.
 */
public class FileManager extends Manager {

	private static final String NO_ENTITY_FOUND_FOR_QUERY = "No entity found for query";

	/**
	 * Instantiates a new file manager.
	 * 
	 * The FileManager allows operations relative to the media of the platform
	 * 
	 * @param session
	 *            contains properties of the connections to server
	 */
	public FileManager(Session session) {
		// Every path built by this manager starts with "media/" followed by the session's domain.
		super(session, "media/" + session.getDomain());
	}

	/**
	 * Creates the folder specified by the folder parameter.
	 * 
	 * @param folder
	 *            - name of the folder
	 * @return the folder object as an instance of Folder
	 */
	public Folder createFolder(String folder) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		JSONObject obj = new JSONObject();
		obj.put("id", folder);
		// The folder name is sent as the "id" field. The returned Folder is built from the
		// argument, not from the response.
		http.post("media/" + getSession().getDomain(), obj.toJSONString());
		return new Folder(getSession(), folder);
	}

	/**
	 * Deletes folder and its contents (files).
	 * 
	 * @param name
	 *            - name of the folder to delete
	 */
	public void deleteFolder(String name) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		http.delete("media/" + getSession().getDomain() + "/" + name);
	}

	/**
	 * Verifies is a folder exists
	 * 
	 * @param folder
	 *            String
	 * @return boolean true if the folder is found
	 */
	public boolean folderExists(String folder) {
		boolean folderExists = true;
		try {
			// Only NotFoundException yields false; any other exception propagates.
			getFolder(folder).refresh(true);
		} catch (NotFoundException e) {
			folderExists = false;
		}
		return folderExists;
	}

	/**
	 * Retrieves the folder with the name specified or throws exception if the folder does not exist
	 * 
	 * @param folder
	 *            name of the folder to retrieve
	 * @return the folder as a Folder object
	 * @throws NotFoundException
	 *             - Folder does not exist
	 */
	public Folder getFolder(String folder) {
		try {
			return new Folder(getSession(), folder);
		} catch (PlatformException exception) {
			// The error message is compared ignoring case; a match is turned into a 404
			// NotFoundException and anything else is rethrown unchanged.
			if (exception.getMessage().equalsIgnoreCase(NO_ENTITY_FOUND_FOR_QUERY)) {
				throw new NotFoundException(404, exception.getMessage());
			} else {
				throw exception;
			}
		}
	}

	/**
	 * Uses the collection functionality to return a list of all the files in a folder
	 * 
	 * @param folder
	 *            String
	 * @return list of files
	 */
	public List<File> getFilesInFolder(String folder) {
		// Unlike Folder.getFiles, the collection is returned without an unmodifiable wrapper.
		return (List<File>) Collection.getCollection(getSession(),
				"media/" + getSession().getDomain() + "/" + folder, null, File.class);
	}

	/**
	 * Uploads a file with the filename specified by the filename parameter with the content of the byte array to
	 * the given folder
	 * 
	 * @param folder
	 *            name of the folder
	 * @param filename
	 * @param contents
	 * @return an object of type File
	 */
	public File uploadFileToFolder(String folder, String filename, byte[] contents) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// The folder and file name go into the path unencoded, and the contents are posted as the
		// raw body.
		http.post("media/" + getSession().getDomain() + "/" + folder + "/" + filename, contents);
		// The File is built from the arguments, not from the server's reply.
		return new File(getSession(), folder, filename);
	}

	public EventGroups updateEventGroups(Folder folder, EventGroups eventGroups) {
		// For example, "media/d1/greetings" becomes "media/d1/greetings/eventgroups".
		String path = new StringBuffer(folder.getFolderPath()).append("/eventgroups").toString();
		return super.updateEventGroups(path, eventGroups);
	}

	public EventGroups updateEventGroups(File file, EventGroups eventGroups) {
		// Files use the same eventgroups sub-path, appended to their media path.
		String path = new StringBuffer(file.getMediaPath()).append("/eventgroups").toString();
		return super.updateEventGroups(path, eventGroups);
	}
}
