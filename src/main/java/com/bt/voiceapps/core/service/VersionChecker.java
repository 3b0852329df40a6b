package com.bt.voiceapps.core.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Handles performing a check for new versions of the app which are
 * available.
 * Uses a remote file holding the latest version number and text.
 * The URL is read from the resource file of the app in use.
 */
public class VersionChecker {

	// Version should be encoded as <version>|<text> e.g. 24|Zalbera version 2.4 available!
	private Context mContext = null;
	/**
	 * Set by checkForUpdates and shown by notifyUserOfNewVersion, so only notify after a check
	 * that returned true.
	 */
	private String mLatestVersionText;
	
	public VersionChecker(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Checks if a later version is available.
	 */
	public boolean checkForUpdates() {
		// A resource switch turns checking off completely, and then no request is made.
		if(!mContext.getResources().getBoolean(R.bool.version_checking)) {
			return false;
		}
		
		// This is a blocking network request and must run off the main thread.
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer responseBuffer = new StringBuffer();
		InputStream is = null;
		String versionNumAndText = "";
		// The timestamp query parameter makes every URL unique, so caches cannot return a stale
		// version file.
		String url = mContext.getString(R.string.latest_version_number_url) + "?time=" + System.currentTimeMillis();
		Log.d("BTVoiceApps", "*** VERSION URL: " + url);
		
		HttpGet httpget = new HttpGet(url);
		HttpResponse httpresponse;
		try {
			httpresponse = httpclient.execute(httpget);
			is = httpresponse.getEntity().getContent();
			int responseLength = (int)httpresponse.getEntity().getContentLength();
			if (responseLength < 0) {
				Log.e("BTVoiceApps", "The HTTP response is too long.");
			}
			// Reads in 256-byte chunks and decodes the whole body with the platform default charset.
			byte[] tmpData = new byte[256];
			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			while (true) {
				int read = is.read(tmpData);
				if (-1 == read) break;
				responseBytes.write(tmpData, 0, read);
			}
			responseBuffer.append(new String(responseBytes.toByteArray()));
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not get latest version number file from server.", e);
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("BTVoiceApps", "Could not close version number stream.", e);
				}
			}
		}
		versionNumAndText = responseBuffer.toString().trim();
		Log.d("BTVoiceApps", "data read from remote file: " + versionNumAndText );
		// The regex [|] matches a literal pipe. For example, "24|New version" splits into ["24",
		// "New version"].
		String[] versionParts = versionNumAndText.split("[|]");
		Log.d("BTVoiceApps", "Version check post execute.  VersionParts.len = " + (versionParts == null ? 0: versionParts.length));
				
		if (versionParts != null) {
			try {
				// The number is compared with versionCode, not the display version name. For
				// example, server 24 against installed 23 returns true.
				int iLatestVersion = Integer.parseInt(versionParts[0]);
				mLatestVersionText = versionParts[1];
				Log.d("BTVoiceApps", "Latest version number retrieved from server: " + iLatestVersion + ", text=" + mLatestVersionText);
							
				// Get current installed version
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				int versionInstalled = pi.versionCode;
				Log.d("BTVoiceApps", "Version installed: " + versionInstalled);
				
				// An equal or older server version falls through to false.
				if (versionInstalled < iLatestVersion) return true;
				
			} catch (PackageManager.NameNotFoundException e2) {
				Log.e("BTVoiceApps", "Exception checking for new version.");
				
			} catch (NumberFormatException e3) {
				Log.e("BTVoiceApps", "Number format exception for version checking.");
			} catch (ArrayIndexOutOfBoundsException e4) {
				Log.e("BTVoiceApps", "Version file has no version text.");
			}

		}
		
		return false;
	}

	/**
	 * Post an update to the notification area, informing the user that
	 * there is a new version available
	 */
	public void notifyUserOfNewVersion() {
		// Create intent to view as we want to start browser activity
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.latest_version_url)));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		VoiceApplication application = (VoiceApplication)mContext.getApplicationContext(); 		
		application.notifyUser(
				mContext.getString(R.string.version_available_ticker),
				String.format(mContext.getString(R.string.version_available_format), mLatestVersionText),
				notificationIntent,
				-1,
				true,
				true);
	}
	
}
