/*
 * Loads a list of environment settings from a JSON file in app-private storage. fromFile gets the
 * file text from readFile, takes the "environments" array and builds one PlatformConfig per
 * element with the JSON constructor. That constructor copies server addresses, support contacts
 * and credential strings into public fields. A failure inside one element is logged and leaves the
 * later fields null, while a failure over the whole file makes fromFile return null instead of a
 * list.
 */
package com.bt.voiceapps.core.common.model;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformConfig
{

	private static final String LOG_TAG = "BTVoiceApps";

	public static final String JSON_KEY_ENVS = "environments";
	public static final String JSON_KEY_NAME = "name";
	public static final String JSON_KEY_REST = "rest";
	public static final String JSON_KEY_SBC = "sbc";
	public static final String JSON_KEY_SBC_ENC = "esipAddress";
	public static final String JSON_KEY_CONSUMER_TOKEN = "consumerToken";
	public static final String JSON_KEY_SECRET_KEY = "secretKey";
	public static final String JSON_KEY_EMAIL = "supportEmail";
	public static final String JSON_KEY_CODECS = "codecs";
	public static final String JSON_KEY_FAQ = "faq";
	public static final String JSON_KEY_PLATFORM_TYPE = "platformType";

	public String key;
	public String name;
	public String restAddress;
	public String sipAddress;
	public String eSipAddress;
	public String consumerToken;
	public String email;
	public String faqAddress;
	public String[] codecs;


	private String platformType;

	/**
	 * Reads keys in order and stops at the first missing required key (name, rest, sbc,
	 * platformType, supportEmail, faq), and fields read before that keep their values. For
	 * example, an element with no "faq" key still has email set, while faqAddress stays null.
	 */
	public PlatformConfig(JSONObject json)
	{
		try
		{
			name = json.getString(JSON_KEY_NAME);
			restAddress = json.getString(JSON_KEY_REST);
			sipAddress = json.getString(JSON_KEY_SBC);
			platformType = json.getString(JSON_KEY_PLATFORM_TYPE);

			// The three optional keys are checked with has(), so when one is absent its field
			// stays null and nothing is thrown.
			if (json.has(JSON_KEY_SBC_ENC))
			{
				eSipAddress = json.getString(JSON_KEY_SBC_ENC);
			}

			if (json.has(JSON_KEY_CONSUMER_TOKEN))
			{
				consumerToken = json.getString(JSON_KEY_CONSUMER_TOKEN);
			}

			if (json.has(JSON_KEY_SECRET_KEY))
			{
				key = json.getString(JSON_KEY_SECRET_KEY);
			}

			email = json.getString(JSON_KEY_EMAIL);

			faqAddress = json.getString(JSON_KEY_FAQ);

		}
		catch (JSONException je)
		{
			// The exception is swallowed here, so construction completes and the caller gets a
			// partly filled object.
			Log.e(LOG_TAG, "Could not parse platform config." + name, je);
		}
	}


	/**
	 * Returns the environments in array order, or an empty list for an empty array. It returns
	 * null if the text is not valid JSON, has no "environments" array or holds a non-object
	 * element. A missing file is thrown to the caller instead.
	 */
	public static List<PlatformConfig> fromFile(Context ctx, String filename) throws FileNotFoundException
	{
		List<PlatformConfig> envs = new ArrayList<PlatformConfig>();
		try
		{
			StringBuffer jsonString = readFile(ctx, filename);
			JSONObject json = new JSONObject(jsonString.toString());

			JSONArray jsonArray = json.getJSONArray(JSON_KEY_ENVS);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject ruleJson = jsonArray.getJSONObject(i);
				PlatformConfig env = new PlatformConfig(ruleJson);
				if (env != null)
				{
					envs.add(env);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Rethrown here so the general catch below does not turn a missing file into a null
			// result. The message readFile attached is dropped.
			throw new FileNotFoundException();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Could not parse envs json array.", e);
			envs = null;
		}

		return envs;
	}

	/**
	 * Reads the whole file from the app's private storage in 2048-character chunks. A missing file is
	 * rethrown. Other read errors are logged and the text read so far is returned.
	 */
	private static StringBuffer readFile(Context context, String url) throws FileNotFoundException
	{
		// 2048 is only the starting capacity, and the buffer grows as chunks are appended.
		StringBuffer sb = new StringBuffer(2048);


		FileInputStream fis = null;
		try
		{
			fis = context.openFileInput(url);
			BufferedInputStream buffer = new BufferedInputStream(fis);
			InputStreamReader reader = new InputStreamReader(buffer);
			int numRead = 0;
			char[] chars = new char[2048];
			// read returns -1 at end of stream, and numRead limits each append to the characters
			// actually filled in that pass.
			while ((numRead = reader.read(chars)) != -1)
			{
				sb.append(chars, 0, numRead);
			}
		}
		catch (FileNotFoundException e)
		{
			throw new FileNotFoundException("Can't open " + url);
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Error reading file:" + url, ex);
		}
		finally
		{
			// Any failure while closing is ignored, so it cannot replace the result or the
			// exception from the try block.
			try
			{
				fis.close();
			}
			catch (Throwable tex)
			{
			}
		}

		return sb;


	}

	public String getPlatformType() {
		return platformType;
	}

	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}
}
