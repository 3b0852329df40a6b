/*
 * Drives the transcription service: sending media to a provider, fetching the resulting text, and
 * reading or writing the folders a provider monitors for the active user. Every call builds its
 * path from the manager's base path plus the provider id, and the folder calls also add the
 * session's active user id. Each call makes its own ZalberaHttpRequest, and request bodies are
 * built as JSONObject text.
 */
package com.zalbera.services;

import com.zalbera.Session;
import com.zalbera.rest.NotFoundException;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Collection;
import com.zalbera.schema.CollectionFilter;
import com.zalbera.schema.Manager;
import com.zalbera.schema.ObjectBase;
import com.zalbera.schema.Vtt;
import com.zalbera.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class TranscriptionManager extends Manager {

	private static final String FOLDERS = "folders";
	private static final String MEDIA_URI = "mediaURI";
	private static final String LOCALE = "locale";
	private static final String SERVICES_ZALBERA_VTT = "services/zalbera/vtt";

	public TranscriptionManager(Session session) {
		super(session, SERVICES_ZALBERA_VTT);
	}

	/**
	 * Clearing is a PUT of an empty folder list, not a delete.
	 */
	public void clearMonitoredFolders(String providerId) {
		setMonitoredFolders(providerId, new ArrayList<String>());
	}

	public List<String> getAllProviders() {
		ArrayList<String> out = new ArrayList<String>();
		// A null filter lists every Vtt entry, and the result holds one provider id per entry, so
		// duplicates are kept.
		for(Vtt vtt : getCollection(null)) {
			out.add(vtt.getProviderId());
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	protected List<Vtt> getCollection(CollectionFilter filter) {
		return (List<Vtt>) super.getCollection(filter,Vtt.class);
	}

	@SuppressWarnings("unchecked")
	public List<String> getMonitoredFolders(String providerId) {
		// The path is per provider and per user, for example "services/zalbera/vtt/p1/u1".
		List<Vtt> vtts = (List<Vtt>) Collection.getCompleteCollection(getSession(), getPath() + Constants.SLASH + providerId + Constants.SLASH + getSession().getActiveUserId(), null, Vtt.class);
		List<String> out = new ArrayList<String>();
		// Folders are returned only when exactly one entry comes back, and zero or several entries
		// give an empty list.
		if(vtts.size() == 1) {
			out.addAll(vtts.get(0).getFolders());
		}
		return out;
	}

	public String getTranscription(String transcriptionUri) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		String out = null;
		try {
			http.get(transcriptionUri, Constants.APPLICATION_OCTET_STREAM);
			out = http.getResponseText();
		} catch(NotFoundException e) {}
		return out;
	}

	public String sendForTranscription(String providerId, String mediaUri) {
		return sendForTranscription(providerId,mediaUri,null);
	}

	@SuppressWarnings("unchecked")
	public String sendForTranscription(String providerId, String mediaUri, String locale) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		JSONObject obj = new JSONObject();
		obj.put(MEDIA_URI, mediaUri);
		// Without a locale the key is left out of the body rather than sent as null.
		if(locale != null) {
			obj.put(LOCALE,locale);
		}
		http.post(getPath() + Constants.SLASH + providerId, obj.toJSONString());
		// String.replace acts on every occurrence of the REST endpoint text in the Location
		// header, not only a leading one.
		return http.getResponseLocation().replace(getSession().getRestEndpoint(),Constants.EMPTY_STRING);
	}

	@SuppressWarnings("unchecked")
	public void setMonitoredFolders(String providerId, List<String> folders) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		JSONObject obj = new JSONObject();
		obj.put(FOLDERS, ObjectBase.listToJsonArray(folders));
		// The whole list goes in one PUT under the folders key, addressed to this provider and the
		// active user.
		http.put(getPath() + Constants.SLASH + providerId + Constants.SLASH + getSession().getActiveUserId(), obj.toJSONString());
	}

}
