package com.bt.voiceapps.ova.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background service to download updated config files from the platform.
 *
 */
public class DownloadConfigService extends WakefulIntentService {

	/**
	 * Default locale to assume if no value found.
	 */
	private static final String LOCALE_DEFAULT = "default";

	/**
	 * Default constructor.
	 */
	public DownloadConfigService() {
		super(DownloadConfigService.class.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doWakefulWork(final Intent intent) {

		// Download dialing rules
		try {
			// With no stored locale, "default.json" is fetched, so the file name never contains
			// "null".
			String country_code = Preferences.getStringPreference(this, "pref_user_locale", null);
			if (country_code == null) {
				Log.w("BTVoiceApps", "No value for locale, using default.");
				country_code = LOCALE_DEFAULT;
			}

			Log.d("BTVoiceApps", "Do Wakeful work - Download Locale Rules for " + country_code);
			download(this, country_code);
			
			// The timestamp depends on the file existing, not on this download succeeding, so an
			// older saved copy still updates it.
			final File f = getFileStreamPath(country_code + ".json");
			if (f.exists()) {
				Preferences.setLongPreference(this, "pref_dialing_rules_last",
						System.currentTimeMillis());
			}

			// Emergency numbers are pushed to DialingRuleFactory only after they are both
			// downloaded and saved.
			final boolean done = downloadEmergencyNumbers(this);
			if(done) DialingRuleFactory.updateEmergencyNumbers(this);

		} catch (final Exception ex) {
			Log.e("BTVoiceApps", "Could not obtain updated locale rules.", ex);
		}

		// Download platform settings
		try {
			// Each stage has its own try, so a failure in the dialing rules still lets the
			// platform settings download run.
			downloadPlatformSettings(this);
		} catch (final Exception ex) {
			Log.e("BTVoiceApps", "Could not obtain updated locale rules.", ex);
		}

		// Download conference bridge configuration
		if (getResources().getBoolean(R.bool.enable_bridge_conferencing)) {
			downloadBridgeDevicesAndControls(this);
		}
	}

	/**
	 * Placeholder for downloading conferencing device and control identifiers; currently does nothing.
	 *
	 * @param context the context to which to store the resulting files.
	 */
	private void downloadBridgeDevicesAndControls(final Context context) {
	}

	/**
	 * Downloads the dialing rules file for this locale code and stores it in internal storage.
	 *
	 * @param context the context to use.
	 * @param locale_code the locale code to use.
	 * @return true if successful, false otherwise.
	 */
	private boolean download(final Context context, final String locale_code) {

		boolean ret = false;

		// See if there's an updated set of locale dialing rules
		final String localeFile = locale_code + ".json";
		final String url = context.getString(R.string.locale_dialing_rules_url) + localeFile;
		final String localeJson = downloadFile(url);

		// Bodies shorter than two characters count as nothing downloaded. convertStreamToString
		// adds "\n" to each line, so an empty body gives "" and a single blank line gives "\n".
		// Both are rejected and any saved file is kept.
		if (localeJson != null && localeJson.length() > 1) {
			ret = processLocaleJson(context, localeFile, localeJson);
		}

		return ret;
	}

	private boolean downloadEmergencyNumbers(Context context){

		boolean ret = false;
		final String url = context.getString(R.string.emergency_numbers_url);
		String fileContents = downloadFile(url);
		if (fileContents != null && fileContents.length() > 1) {
			ret = processEmergencyNumbers(context,fileContents);
		}

		return ret;
	}

	private boolean downloadPlatformSettings(Context context){

		boolean ret = false;

		// Platform settings are written to ENV_FILE, the same file getPlatformConfigs reads.
		// processLocaleJson is reused because it only writes the text to a named private file.
		final String filename = OVAApplication.ENV_FILE;
		final String url = context.getString(R.string.platform_settings_url)+filename;

		String fileContents = downloadFile(url);
		if (fileContents != null && fileContents.length() > 1) {
			ret = processLocaleJson(context,filename, fileContents);
		}

		return ret;
	}

	/**
	 * Returns null for any non-200 status or exception. Connect and read each time out after 20000
	 * ms.
	 */
	private String downloadFile(String url) {
		String fileContents = null;
		HttpURLConnection con = null;

		try {
			Log.d("BTVoiceApps", "*** download URL: " + url);
			URL rulesDownloadUrl = new URL(url);
			con = (HttpURLConnection) rulesDownloadUrl.openConnection();
			con.setReadTimeout(20000);
			con.setConnectTimeout(20000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();

			int ResponseCode = con.getResponseCode();
			if (ResponseCode == HttpURLConnection.HTTP_OK) {
				fileContents = convertStreamToString(con.getInputStream());
			} else {
				Log.d("BTVoiceApps", "Response status is not OK: " + ResponseCode);
			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Exception occurred while downloading file.", e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return fileContents;
	}

	/**
	 * MODE_PRIVATE replaces any existing file with the same name. getBytes() uses the platform
	 * default charset.
	 */
	private boolean processLocaleJson(Context context, String localeFile, String localeJson) {
		boolean ret;
		FileOutputStream fos = null;
		Log.d("BTVoiceApps", "*** Storing new local json " + localeFile);

		try {
			// Store the new locale rules
			fos = context.openFileOutput(localeFile, Context.MODE_PRIVATE);
			fos.write(localeJson.getBytes());

			ret = true;
		} catch (final Exception ex) {
			Log.e("BTVoiceApps", "Could not save output file.", ex);
			ret = false;
		} finally {
			try {
				fos.close();
			} catch (Exception ex) { }
		}
		return ret;
	}

	private boolean processEmergencyNumbers(Context context, String fileContents) {
		boolean ret;
		FileOutputStream fos = null;
		Log.d("BTVoiceApps", "*** Storing emergency numbers file");
		String localeFile = "emergencies.txt";

		try {
			// Store the emergency numbers
			fos = context.openFileOutput(localeFile, Context.MODE_PRIVATE);
			fos.write(fileContents.getBytes());

			ret = true;
		} catch (final Exception ex) {
			Log.e("BTVoiceApps", "Could not save output file.", ex);
			ret = false;
		} finally {
			try {
				fos.close();
			} catch (Exception ex) { }
		}
		return ret;
	}

	/**
	 * Converts a stream to a String.
	 *
	 * @param is the {@link InputStream}.
	 * @return the string read.
	 */
	private static String convertStreamToString(final InputStream is) {

		// Line endings become "\n" and every line gets one, e.g. "a\r\nb" becomes "a\nb\n". On a
		// read error the text read so far is returned.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (final IOException e) {
			e.printStackTrace();

		} finally {
			try {
				is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
