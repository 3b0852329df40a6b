package com.zalbera.media;

import com.zalbera.Session;
import com.zalbera.rest.ZalberaHttpRequest;
import com.zalbera.schema.Media;
import com.zalbera.schema.Vtt;
import com.zalbera.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The File represents a media resource and the operations available for the media object. With the current api it is also
 * possible to retrieve VTT data from a given media object.
 */
public class File extends Media {

	public enum AcceptType {
		APPLICATION_OCTET_STREAM, AUDIO_MPEG, AUDIO_WAVE, TEXT_PLAIN
	}

	private static final String DOT = ".";

	private static final String DOT_TEXT_EXTENSION = ".txt";

	private static final int MAX_FILE_NAME_LENGTH = 255;

	/**
	 * Maps each AcceptType to the MIME type sent with requests. A constant added without an entry
	 * here yields null from get.
	 */
	public static final Map<AcceptType, String> ACCEPT_MAP = new HashMap<AcceptType, String>();

	static {
		ACCEPT_MAP.put(AcceptType.APPLICATION_OCTET_STREAM, "application/octet-stream");
		ACCEPT_MAP.put(AcceptType.AUDIO_MPEG, "audio/mpeg");
		ACCEPT_MAP.put(AcceptType.AUDIO_WAVE, "audio/wave");
		ACCEPT_MAP.put(AcceptType.TEXT_PLAIN, "text/plain");
	}

	private String folderName;

	private String name;

	protected File(Session session, JSONObject json) {
		super(session, json);
		// The path is expected as media/domain/folder/name. For example,
		// "media/d1/greetings/hello.mp3" gives folder "greetings" and name "hello.mp3". Fewer than
		// four segments throw ArrayIndexOutOfBoundsException.
		String[] bits = getPath().split("/");
		folderName = bits[2];
		name = bits[3];
	}

	public File(Session session, String folder, String filename) {
		super(session, folder, filename);
		this.folderName = folder;
		this.name = filename;
	}

	/**
	 * Use this method to delete the file with the path identified by the Media object from the server.
	 */
	@Override
	public File delete() {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// The URL is rebuilt from the stored folder and name rather than from getPath.
		http.delete("media/" + getSession().getDomain() + "/" + folderName + "/" + name);
		// Runs only after the request returns; if the delete throws, the object is not marked
		// deleted.
		onDeleted();
		return this;
	}

	/**
	 * Use this method to download the contents of the file into a byte array and return to the client.
	 * 
	 * @param acceptType
	 *            used to format the returned array
	 * @return byte[]
	 */
	public byte[] download(AcceptType acceptType) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		http.get("media/" + getSession().getDomain() + "/" + folderName + "/" + name, ACCEPT_MAP.get(acceptType));
		return http.getResponseBytes();
	}

	/**
	 * Use this method to download a Vtt transcription for a type of transcription
	 * 
	 * @see Vtt
	 * @param provider give control over the format of the transcription
	 * 
	 * @return the transcription
	 */
	public String getTranscription(Vtt provider) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		// The transcription is a sibling file in the same folder, fetched as an octet stream.
		http.get("media/" + getSession().getDomain() + "/" + folderName + "/" + getTranscriptionFilename(provider),
				ACCEPT_MAP.get(AcceptType.APPLICATION_OCTET_STREAM));
		return http.getResponseText();
	}

	public String getMediaPath() {
		return "media/" + getSession().getDomain() + "/" + folderName + "/" + name;
	}

	public String getStreamableUri(AcceptType accept) {
		ZalberaHttpRequest http = new ZalberaHttpRequest(getSession());
		return http.getStreamableUrl(getMediaPath(), ACCEPT_MAP.get(accept));
	}

	/**
	 * 
	 * @param provider
	 * @return truncated filename
	 */
	private String getTranscriptionFilename(Vtt provider) {
		String fileName = Util.substringBeforeLast(name, DOT);
		String transcriptionFileSuffix = DOT + provider.getProviderId() + DOT_TEXT_EXTENSION;

		// suffixLength is the room left for the base name so the whole name fits in 255
		// characters. A 3-character provider id gives the suffix ".xxx.txt" (8 characters),
		// leaving 247. A suffix longer than 255 makes this negative, and substring then throws.
		int suffixLength = MAX_FILE_NAME_LENGTH - transcriptionFileSuffix.length();
		if (suffixLength < fileName.length()) {
			fileName = fileName.substring(0, suffixLength);
		}

		return fileName.concat(transcriptionFileSuffix);
	}
}
