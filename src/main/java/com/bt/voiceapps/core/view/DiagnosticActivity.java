/*
 * Runs a user-started check of the device's connection and SIP registration, and shows one of
 * several result pages with matching action buttons. The start button first checks the
 * availability preference and network state on the UI thread. If those pass, an AsyncTask fetches
 * a test page over HTTP, forces Linphone to register again and waits for a registration outcome.
 * That outcome reaches the activity through a broadcast receiver that writes mSipState and
 * mSipFailureReason, which the background thread polls, so the receiver must be registered while a
 * test runs. Each outcome is a ResultType that displayResultPage renders into the page the flipper
 * moves to next.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.utils.HTMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.linphone.core.LinphoneCore;

public class DiagnosticActivity extends Activity {
	/**
	 * Preference key that handleRestart sets to true just before it reopens the start screen, and
	 * that handleIntent removes whenever this activity is created.
	 */
	public static String DIAG_RESTART = "com.bt.voiceapps.core.DIAG_RESTART";
	/**
	 * Defaults only: onCreate overwrites these three statics from string resources, so
	 * testInternetConnection and the progress dialog use the resource values.
	 */
	private static String TEST_URL = "http://www.apple.com/library/test/success.html";
	private static String TEST_TEXT = "Success";
	private static String CONN_MSG = "Checking your connection";
	
	/**
	 * Registration state names taken from the Linphone enum, so they can be compared as strings
	 * with the state extra in the registration broadcast.
	 */
	private static final String REG_IN_PROGRESS = LinphoneCore.RegistrationState.RegistrationProgress.toString();
	private static final String REG_FAILED = LinphoneCore.RegistrationState.RegistrationFailed.toString();
	private static final String REG_OK = LinphoneCore.RegistrationState.RegistrationOk.toString();
	/**
	 * Failure reason that, together with REG_FAILED, selects the bad-credentials page instead of
	 * the generic SIP error page.
	 */
	private static final String BAD_CREDENTIALS = "Authentication failure";

	
	/**
	 * Upper bound on the loop counter of the one-second polling loop in checkInternet.
	 */
	private static final int REG_MAX_WAIT_SECS = 2 * 60;

	protected TextView mTitle;
	protected TextView mBody;
	protected TextView mFooter;
	protected Button mRestart;	
	protected Button mStart;	
	protected Button mSettings;
	protected Button mCloseAccount;
	protected Button mOpenBrowser;
	/**
	 * URL that mOpenBrowser opens; only the no-WiFi-Internet case of displayResultPage assigns it.
	 */
	protected String mBrowserUrl;
	
	private ViewFlipper mFlipper;
	private VoiceApplication mApp;
	protected boolean mDiagRestart = false;
	
	/**
	 * Result pages a test can end on; the declaration order matters because next() walks the
	 * ordinals.
	 */
	public enum ResultType {
		RES_NW_OK,
		RES_SIP_ERR,
		RES_SIP_ERR_BAD_CRED,
		RES_NW_NO_INTERNET,
		RES_NW_SETTINGS_NEVER,
		RES_NW_SETTINGS_NO_WIFI_INTERNET,
		RES_CANCEL,
		RES_NW_SETTINGS_NO_3G_INTERNET;

		/**
		 * Returns the following constant and wraps at the end: RES_NW_SETTINGS_NO_3G_INTERNET has
		 * ordinal 7, (7+1) % 8 = 0, which gives RES_NW_OK. Only the debug cycle button calls it.
		 */
		public ResultType next() {
            ResultType[] res = values();
            return res[(ordinal()+1) % res.length];
        };
	}
	/**
	 * Last page passed to displayResultPage; the debug button advances from this value.
	 */
	protected ResultType mResultPage;
		
	private String mSipFailureReason;
    /**
     * Starts as in-progress so that, until a broadcast arrives, the wait loop in checkInternet
     * keeps polling rather than treating the state as final.
     */
    private String mSipState = REG_IN_PROGRESS;    
    
    private WakeLock wakeLock;
    
    /**
     * Stores the state and reason from each registration broadcast on the main thread, while the
     * background test reads both fields. It is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver sipEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				mSipFailureReason = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");
			    mSipState = intent.getStringExtra("com.bt.zalbera.sip.STATE");
			}
			
            	Log.d("BTVoiceApps",DiagnosticActivity.class.getSimpleName () + ": mSipState=" + mSipState + " mSipFailureReason=" + mSipFailureReason);
		}
	};

	/**
	 * Binds the views, replaces the test constants from resources, wires every button and hides
	 * the optional ones until a result page shows them. The debug button is made visible only when
	 * the testing flag resource is true, but its listener is attached either way. The wake lock is
	 * created here and is acquired only when a test starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_connection_test);
		
		Resources resources = getResources();
		TEST_URL = resources.getString(R.string.test_url);
		TEST_TEXT = resources.getString(R.string.test_text);
		CONN_MSG = resources.getString(R.string.conn_msg);
		
		this.mFlipper = (ViewFlipper) findViewById(R.id.diagViewFlipper);
		this.mApp = (VoiceApplication) getApplication();
		this.mTitle = (TextView)findViewById(R.id.diagResultTitle);
		this.mBody = (TextView)findViewById(R.id.diagResultDesc);
		this.mFooter = (TextView)findViewById(R.id.diagResultDesc2);
		this.mBody.setMovementMethod(LinkMovementMethod.getInstance());
		this.mFooter.setMovementMethod(LinkMovementMethod.getInstance());
		
		this.mOpenBrowser = (Button)findViewById(R.id.btn_open_browser);
		this.mOpenBrowser.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HTMLUtil.openBrowser(DiagnosticActivity.this, mBrowserUrl);
				finish();
			}
		});
		this.mOpenBrowser.setVisibility(View.GONE);
		
		this.mRestart = (Button)findViewById(R.id.btn_restart);
		this.mRestart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				handleRestart();
			}
		});
		this.mRestart.setVisibility(View.GONE);
		
		this.mStart = (Button)findViewById(R.id.btn_test_connection);
		this.mStart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	            // When checkNWSettings returns false it has already filled in the failure page, so
	            // the flipper can move to that page at once, with no network work.
	            if (checkNWSettings()) {
	            	checkInternet();
	            } else {
	        		DiagnosticActivity.this.mFlipper.showNext();
	            }
			}
		});
		
		this.mSettings = (Button)findViewById(R.id.btn_open_settings);
		this.mSettings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
				finish();
			}
		});
		this.mSettings.setVisibility(View.GONE);

		this.mCloseAccount = (Button)findViewById(R.id.btn_close_account);
		this.mCloseAccount.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {			
				closeAccountAction();
			}
		});
		this.mCloseAccount.setVisibility(View.GONE);
		
		Button debug = (Button)findViewById(R.id.btn_debug_cycle_errors);
		if (getResources().getBoolean(R.bool.testing_enable_diagnostic_check))
		{
			debug.setVisibility(View.VISIBLE);
		}
		debug.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mResultPage = mResultPage.next();
				displayResultPage(mResultPage);				
			}
		});
		
		// Keep the screen on while the connection test runs
		PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		handleIntent(getIntent());
	}
	
	/**
	 * Removes the restart flag that handleRestart stored before relaunching. onCreate calls it
	 * once with the launching intent, whose contents are not read here. It is protected, so
	 * subclasses can extend it.
	 */
	protected void handleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(DIAG_RESTART);
        editor.commit();
	}
	
	/**
	 * No case in displayResultPage makes mCloseAccount visible, so this hook only matters where a
	 * subclass shows the button and overrides it.
	 */
	protected void closeAccountAction() {
		// not needed here
	}
	
	/**
	 * Runs quick local checks before any network I/O. It returns true only when the
	 * sip_availability preference is not "Never" and either WiFi or mobile is CONNECTED; when it
	 * returns false it has already called displayResultPage. A null mobile NetworkInfo is treated
	 * as DISCONNECTED.
	 */
	private boolean checkNWSettings() {
        String nwPref = Preferences.getStringPreference(mApp, "sip_availability", null);
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        NetworkInfo mobInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mob = mobInfo != null ? mobInfo.getState() : NetworkInfo.State.DISCONNECTED;
        
        boolean res = false;
        // The order matters: a "Never" preference picks its page even when a connection is up.
        if ("Never".equals(nwPref)) {
        	//NW settings Never 
        	displayResultPage(ResultType.RES_NW_SETTINGS_NEVER);
        } else
        if (wifi != NetworkInfo.State.CONNECTED && mob != NetworkInfo.State.CONNECTED) {
        	//No Internet 
        	displayResultPage(ResultType.RES_NW_NO_INTERNET);
        } else {
        	res = true;
        }
        return res;
	}
	
	/**
	 * Acquires the wake lock, then runs the HTTP and registration checks off the UI thread.
	 * Results reach the UI through publishProgress, which fills in the result page; onPostExecute
	 * only releases the lock, dismisses the dialog and flips to that page. A slow run takes the 5
	 * s sleep, then the registration check, then up to 122 one-second polls.
	 */
	private void checkInternet() {
        this.wakeLock.acquire();
		new AsyncTask<Void, ResultType, Void>() {
			private ProgressDialog progressDialog;
			// Captured when the task object is built, just before execute, and used to give the
			// dialog a minimum display time.
			private long startTime = System.currentTimeMillis();
			
			@Override
			protected void onPreExecute() {
				this.progressDialog = ProgressDialog.show(DiagnosticActivity.this, "Connection test", CONN_MSG, true);
				this.progressDialog.setCancelable(true);
				// Cancelling the dialog only shows the cancel page. The background work keeps
				// running, and its later publishProgress replaces that page.
				this.progressDialog.setOnCancelListener(new OnCancelListener() {									
					@Override
					public void onCancel(DialogInterface dialog) {
						displayResultPage(ResultType.RES_CANCEL);	
					}
				});
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				boolean validConn = testInternetConnection();
				if (validConn) {
					boolean registered = false;

					// Simulate a network change so that Linphone starts registering again,
					// then wait for a result
					RegistrationStateController.setNetworkReachable(DiagnosticActivity.this, false);
					try {
						RegistrationStateController.setNetworkReachable(DiagnosticActivity.this, true);
						
						// wait a little bit for a refresh register cycle to activate
						SystemClock.sleep(5 * 1000);

						// An exception from the calls above leaves registered false, so the code
						// falls through to the polling branch.
						registered = RegistrationStateController.isRegistered(DiagnosticActivity.this,
								5); // wait up to 5 seconds for a registration check
					}
					catch(Exception ex) {
						Log.e("BTVoiceApps",DiagnosticActivity.class.getSimpleName () + ": Exception caught trying to sip reregister");
					}
					if (registered)
					{
						// NW settings OK Internet reached 
						publishProgress(ResultType.RES_NW_OK);
					}
					else
					{
						// SIP came up with an unknown status (must wait) or it's failed so no need to wait
						if (!REG_FAILED.equals(mSipState)) {
							// Polls once a second while the state stays in progress. finished is
							// computed before each sleep, so a state that never changes gives i =
							// 0..121, which is 122 sleeps, about two minutes. A change to any
							// other state ends the loop after the next sleep.
							boolean finished = false;
							for(int i = 0; !finished; i++)
							{
								finished = i > REG_MAX_WAIT_SECS || !REG_IN_PROGRESS.equals(mSipState);
								// Pause a second before rechecking
								SystemClock.sleep(1 * 1000);
							}
						}
						
						// Check if Linphone has now connected
						if (REG_OK.equals(mSipState))
						{
							// NW settings OK Internet reached 
							publishProgress(ResultType.RES_NW_OK);
						}
						else
						// Did the registration fail with wrong credentials?
						if (REG_FAILED.equals(mSipState) && BAD_CREDENTIALS.equals(mSipFailureReason))
						{
				        	// Closed account 
				        	publishProgress(ResultType.RES_SIP_ERR_BAD_CRED);
						}
						else
						{
							// SIP registration error. 
				        	publishProgress(ResultType.RES_SIP_ERR);
						}
					}
				}
				else
				{
					// The HTTP test failed. A connected WiFi picks the WiFi page; anything else,
					// mobile data included, counts as the 3G case.
					ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo.State wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
					if (wifi == NetworkInfo.State.CONNECTED) {
			        	// Can’t reach the public Internet
			        	publishProgress(ResultType.RES_NW_SETTINGS_NO_WIFI_INTERNET);
					}
					else
					{
						// Can’t reach the public Internet
						publishProgress(ResultType.RES_NW_SETTINGS_NO_3G_INTERNET);
					}
				}
				return null;				
			}
			
			@Override
			protected void onProgressUpdate(ResultType... page) {
				// Pages are filled in on the UI thread, in the order doInBackground chose them.
				displayResultPage(page[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				// The lock is released before the sleep. onPause may already have released it,
				// hence the isHeld check and the caught RuntimeException.
				try {
                    if(wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (RuntimeException e) {}
                
				long endTime = System.currentTimeMillis();				
				// Keeps the dialog up for at least 2 s. A test that took 500 ms gives lagTime 1500
				// and sleeps that long on the UI thread; a test longer than 2 s gives a negative
				// value and no sleep.
				long lagTime = 2 * 1000 - (endTime - startTime); // Min time to display progress dialog
				if (lagTime > 0) {
					SystemClock.sleep(lagTime);
				}
				try {
					// If dismissing fails, the window is gone and the flipper is left where it
					// was.
					this.progressDialog.dismiss();
				} catch(IllegalArgumentException e) {
					// dialog no longer attached to the window
					return;
				}
				// This moves to the result page, which onProgressUpdate has filled in.
				DiagnosticActivity.this.mFlipper.showNext();
			}
		}.execute();
	}
	
	/**
	 * Returns true only when a GET of TEST_URL answers 200 and the body contains TEST_TEXT, or
	 * when the bypass flag resource is set. It runs on the background thread. An IOException gives
	 * false; other exceptions are not caught here.
	 */
	private boolean testInternetConnection() {
		boolean result = false;
		if (getResources().getBoolean(R.bool.testing_bypass_internet_check)) {
			// bypass the internet check for testing
			result = true;
		} else {
			HttpClient httpclient = new DefaultHttpClient();
			Log.d("BTVoiceApps","DiagnosticActivity attempted to reach" + TEST_URL);
			try {
				HttpResponse response = httpclient.execute(new HttpGet(TEST_URL));
				StatusLine statusLine = response.getStatusLine();
				Log.d("BTVoiceApps","DiagnosticActivity got response:" + statusLine.getStatusCode());
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole body is buffered in memory and decoded with the platform default
					// charset before the substring search.
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();
					if (responseString.contains(TEST_TEXT)) {
						Log.d("BTVoiceApps","DiagnosticActivity found text");
						result = true;
					}
				} else {
					// Non-200 responses skip the body but still close its content stream.
					response.getEntity().getContent().close();
				}
			} catch (IOException e) {
				Log.d("BTVoiceApps","DiagnosticActivity IOException");
			}
		}
		return result;
	}
	
	/**
	 * Renders one result page into the shared views and records it in mResultPage. Every optional
	 * widget is hidden first, so each case turns on only what it needs and nothing carries over
	 * from an earlier page; mBody is always replaced. Body and footer strings go through
	 * Html.fromHtml, and their links are clickable through the LinkMovementMethod set in onCreate.
	 * All callers here run on the UI thread: the listeners and onProgressUpdate.
	 */
	protected void displayResultPage(ResultType resultCode) {
		Resources resources = getResources();
		mResultPage = resultCode;
		
		mTitle.setVisibility(View.GONE);
		mRestart.setVisibility(View.GONE);
		mSettings.setVisibility(View.GONE);
		mOpenBrowser.setVisibility(View.GONE);
		mCloseAccount.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
		
		switch (resultCode) {
			case RES_NW_OK:
	        	// NW settings OK Internet reached 
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.nw_ok)));
	        	break;
	
	        case RES_SIP_ERR:
	        	// SIP registration error. 
	        	mTitle.setVisibility(View.VISIBLE);
	        	mTitle.setText(R.string.sip_err_title);
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.sip_err)));
	        	mRestart.setVisibility(View.VISIBLE);
	        	break;
	
	        case RES_SIP_ERR_BAD_CRED:
	        	// Closed account 
	        	mTitle.setVisibility(View.VISIBLE);
	        	mTitle.setText(R.string.sip_err_bad_acc_title);
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.sip_err_bad_acc)));
	        	mRestart.setVisibility(View.VISIBLE);	        	
	        	mFooter.setVisibility(View.VISIBLE);
	        	mFooter.setText(Html.fromHtml(resources.getString(R.string.sip_err_bad_acc_footer)));
	        	break;
	        	
	        case RES_NW_SETTINGS_NEVER:
	        	//NW settings Never 
	        	mTitle.setVisibility(View.VISIBLE);
	        	mTitle.setText(R.string.nw_settings_title);
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.nw_settings_never)));
	        	break;
	        	
	        case RES_NW_NO_INTERNET:
	        	// No Internet 
	        	mTitle.setVisibility(View.VISIBLE);
	        	mTitle.setText(R.string.nw_no_internet_title);
	        	mSettings.setVisibility(View.VISIBLE);
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.nw_no_internet)));
	        	break;
	        	
	        case RES_NW_SETTINGS_NO_WIFI_INTERNET:
	        	// Can’t reach the public Internet
	        	mTitle.setVisibility(View.VISIBLE);
	        	mTitle.setText(R.string.nw_settings_no_wifi_title);
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.nw_settings_no_wifi)));
	        	// Only this case assigns mBrowserUrl, so the open-browser button is visible only
	        	// after a URL has been set here.
	        	mBrowserUrl = getString(R.string.test_url2);
	        	mOpenBrowser.setText(R.string.btn_open_browser);
	        	mOpenBrowser.setVisibility(View.VISIBLE);
	        	mFooter.setVisibility(View.VISIBLE);
	        	mFooter.setText(Html.fromHtml(resources.getString(R.string.nw_settings_no_wifi_footer)));
	        	break;
	        	
	        case RES_NW_SETTINGS_NO_3G_INTERNET:
	        	// Can’t reach the public Internet
	        	mTitle.setVisibility(View.VISIBLE);
	        	mTitle.setText(R.string.nw_settings_no_3g_title);
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.nw_settings_no_3g)));
	        	break;
	        	
	        case RES_CANCEL:
	        	// The title text is cleared, and the title stays hidden from the reset above.
	        	mTitle.setText("");
	        	mBody.setText(Html.fromHtml(resources.getString(R.string.cancel)));
	        	break;
		}
	}
	
    /**
     * Registers the SIP receiver each time the activity comes to the front. Together with the
     * unregister in onPause, this means registration state is tracked only while the activity is
     * in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bt.zalbera.state_change.REGISTRATION");
		VoiceApplication.registerAppReceiver(this, sipEventReceiver, intentFilter);
    }
	
    /**
     * Releases the wake lock if a test is still running, so the screen can dim after leaving, then
     * unregisters the receiver registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
	    try {
            if(this.wakeLock.isHeld()){
                this.wakeLock.release();
            }
        } catch (RuntimeException e) {}	
	    unregisterReceiver(sipEventReceiver);
    }
    
    @Override
    public void finish() {
    	super.finish();
    }
    
	/**
	 * Handles the restart button shown on both SIP error pages. In the background it stops
	 * registration, waits 7 s, starts an asynchronous registration and waits another 7 s, while a
	 * non-cancellable dialog stays up for about 14 s. Only after that does it store the flag,
	 * broadcast a logout limited to this package and reopen the start activity. If the dialog is
	 * already detached, all of those steps are skipped.
	 */
	private void handleRestart() {
		// restart sip, set restart flag in Preferences, clear out old credentials,
		// start the start activity again and finish the current activity
		new AsyncTask<Void, Void, Void>() {
			private CustomIndeterminateEmptyDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = CustomIndeterminateEmptyDialog.show(DiagnosticActivity.this, "", "", true);
				progressDialog.setCancelable(false);
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				RegistrationStateController.stop( DiagnosticActivity.this);
				SystemClock.sleep(7000);
				RegistrationStateController.registerAsync(DiagnosticActivity.this, 7, null);
				SystemClock.sleep(7000);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try{
					progressDialog.dismiss();
				} catch(IllegalArgumentException e) {
					// dialog no longer attached to the window
					return;
				}
				// set preference
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DiagnosticActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(DIAG_RESTART, true);
				editor.commit();
				// clear all current accounts
				Intent broadcastIntent = new Intent().setPackage(getPackageName());
				broadcastIntent.setAction("com.bt.voiceapps.core.ACTION_LOGOUT");
				sendBroadcast(broadcastIntent);
				// Start Start Activity
		    	Intent i = new Intent("com.bt.voiceapps.core.START").setPackage(getPackageName());
		    	// If the start activity is already in the task, CLEAR_TOP closes the activities
		    	// above it instead of stacking a new copy on top.
		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		        // finish current activity 
		        finish();
			}
		}.execute();
	}
}
