/*
 * Shows the splash layout and writes linphone's default settings into the default preferences in a
 * single commit. On every resume, it checks for a newer app version in the background and notifies
 * the user if one exists. loginAndProceed opens the login screen or the dialer, depending on
 * whether the user has logged in, then closes the splash.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.service.VersionChecker;

public class SplashActivity extends Activity {

	public static final int TOAST_TIME = 3000;
	public static final String ACTION_SHUTDOWN = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		startupActivities();
	}

	protected void startupActivities(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// The facade only fills the editor; the commit that follows persists all of its settings
		// at once.
		LinphoneFacade.setupLinphoneSettings(this, editor);
		editor.commit();
	}

	@Override
	protected void onResume() {

		// Runs on every resume, doing the network check off the main thread.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				VersionChecker versionChecker = new VersionChecker(SplashActivity.this.getBaseContext());
				boolean newVersionAvailable = versionChecker.checkForUpdates();
				if(newVersionAvailable){
					versionChecker.notifyUserOfNewVersion();
				}
				return null;
			}
		}.execute();

		super.onResume();
	}

	protected void loginAndProceed() {

		VoiceApplication app = (VoiceApplication) getApplication();
		if (!app.hasLoggedIn()) {
			launchLoginActivity();
		} else {
			launchPostLoginActivity();
		}
	}

	protected void launchLoginActivity() {
		Intent i = new Intent();
		// setPackage limits the implicit action to this app's own activities.
		i.setAction("com.bt.voiceapps.core.LOGIN").setPackage(getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		// Finishing removes the splash, so Back does not return to it.
		finish();
	}

	protected void launchPostLoginActivity() {
		Intent i = new Intent().setAction("com.bt.voiceapps.core.DIALER").setPackage(getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

}
