/*
 * Builds a tabbed home screen whose tabs each host an in-package activity, and routes the user to
 * call screens when call state requires it. Logout and call-state broadcasts are received after
 * onCreate registers them, and onDestroy unregisters them. Each onResume binds to LinphoneService,
 * and once connected a worker thread inspects the SIP core to show an incoming or ongoing call,
 * pick a tab, or dial the number carried in the launch intent's data. The static instance and the
 * mSipStack connection are shared across these callbacks, and window focus changes schedule or
 * cancel deregistration.
 */
package com.bt.voiceapps.core.view;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.service.UnregistrationService;
import com.bt.voiceapps.core.utils.KeyboardUtil;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;

import java.io.File;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * The main Tab Activity.
 * "View" component - binds to the service, creates
 * the Tab Activity elements of the UI, and handles tab navigation.
 * 
 */
public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Logout receiver, registered in onCreate and unregistered in onDestroy together with
	 * mStateChangedReceiver.
	 */
	private BroadcastReceiver mLogoutReceiver;
	private BroadcastReceiver mStateChangedReceiver;
    /**
     * Replaced with a fresh connection on every onResume, so it holds only the latest binding; it
     * stays null until the first resume, which is why onDestroy checks it before unbinding.
     */
    private ServiceConnection mSipStack;

	/**
	 * Extra key read from the launch intent; when its value equals NOTIFICATION_VOICEMAIL,
	 * ignoring case, the voicemail tab is selected both in onCreate and after the service connects
	 * in onResume.
	 */
	public final static String  STARTING_TAB =      "com.bt.voiceapps.ova.zalbera.service.startingTab";
    public final static String  NOTIFICATION_VOICEMAIL =
											        "com.bt.voiceapps.ova.zalbera.service.notification.voicemail";
			                                        
	/**
	 * Set in onCreate and cleared only when onPause runs while the activity is finishing.
	 */
	public static MainTabActivity instance;
	
	/**
	 * Preference key holding a dialog id; any value above zero is shown on the next resume and
	 * then reset to zero, so the dialog appears once.
	 */
	public static final String SHOW_DIALOG_ON_RESUME =  "com.bt.voiceapps.core.showDialogOnResume";
    public static final String SHOW_DIALER_SETTINGS_DIALOG =     "com.bt.voiceapps.core.showDialerSettingsDialog";
    
    /**
     * Tab tags are the localized tab labels (see setupTab), so the value sent under TAB_ID must
     * equal one of those label strings.
     */
    public static final String TAB_ID = "tabId";
    public static final String ACTION_SWITCH_TABS = "com.bt.voiceapps.core.SWITCH_TABS";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        setContentView(R.layout.main);
        // Must follow setContentView, because fillTabHost looks up android.R.id.tabs in the
        // inflated layout.
        fillTabHost();
        
        // turn the screen on and ignore cheek presses
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bt.voiceapps.core.ACTION_LOGOUT");
        
        mLogoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Confidential preferences are removed before the activity closes itself.
				Preferences.removeConfidentialPrefs(context);
				finish();
			}
        };
        
        VoiceApplication.registerAppReceiver(this, mLogoutReceiver, intentFilter);
        
        mStateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                try {
    				String action = intent.getAction();
    
    				// State, message and SIP code come from intent extras; the call object itself
    				// is not carried and is taken from the core below.
    				String newState = intent.getStringExtra("com.bt.zalbera.sip.STATE");
    				String msg = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");
    				Log.d("BTVoiceApps", "*** STATE CHANGED RECEIVED IN MAIN TAB! ACTION=" + action + ", state=" + newState + ", msg=" + msg);
                    
                    LinphoneCore lc = LinphoneFacade.getLc();
                    // Without a core the broadcast is dropped, since onCallStateChanged needs the
                    // current call.
                    if (lc == null) {
                        Log.w("BTVoiceApps", "Ignoring state change notice because core is not available.");
                    } else {                    
                        if (action.equals("com.bt.zalbera.state_change.CALL")) {
                            LinphoneCall call = lc.getCurrentCall();
                            // The SIP code defaults to -1 when the extra is absent.
                            int sipCode = intent.getIntExtra("com.bt.zalbera.sip.SIP_CODE", -1);
                            // The state string is parsed with LinphoneCall.State.fromString and
                            // paired with whatever call the core currently reports.
                            onCallStateChanged(call, LinphoneCall.State.fromString(newState), msg, sipCode);
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while handling the broadcast is logged and swallowed,
                    // so onReceive always returns normally.
                    Log.w("BTVoiceApps", "Error occurred during noticiation of state change.", e);
                }
			}
        };
        
        IntentFilter filter = new IntentFilter("com.bt.zalbera.state_change.CALL");
        VoiceApplication.registerAppReceiver(this, mStateChangedReceiver, filter);
        
		String val = getIntent().getStringExtra(STARTING_TAB);
        
	    if ((val != null) && val.equalsIgnoreCase(NOTIFICATION_VOICEMAIL)) {
	        // Lookup works because setupTab uses the label text as the tag; if the voicemail
	        // feature is off no tab carries this tag.
	        getTabHost().setCurrentTabByTag(getString(R.string.tab_voicemail));
	    }
    }

    /**
     * Generate the individual app Tabs
     */
    public synchronized void fillTabHost() {
        TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);
        
        // Tabs are added only when the widget is still empty, so repeated calls leave an existing
        // tab set and its listener untouched.
        if (tabs.getChildCount() == 0) {
            setupTab(R.string.tab_keypad, R.drawable.tab_ic_keypad, new Intent()
                    .setAction("com.bt.voiceapps.core.DIALER_ACTIVITY")
                    .setPackage(getPackageName()));
            
            setupTab(R.string.tab_contacts, R.drawable.tab_ic_contacts, new Intent()
                    .setAction("com.bt.voiceapps.core.CONTACTS")
                    .setPackage(getPackageName()));
            
            setupTab(R.string.tab_recent, R.drawable.tab_ic_recent, new Intent()
                    .setAction("com.bt.voiceapps.core.HISTORY")
                    .setPackage(getPackageName()));
            
            FeatureManager fm = FeatureManager.getFeatureManager(getBaseContext());
            
            // Voicemail is conditional, so the host ends up with four or five tabs depending on
            // the feature flag.
            if (fm.isFeatureEnabled(FeatureManager.VOICEMAIL)) {
                setupTab(R.string.tab_voicemail, R.drawable.tab_ic_voicemail, new Intent()
                    .setAction("com.bt.voiceapps.core.MESSAGES")
                    .setPackage(getPackageName()));
            }
            
            setupTab(R.string.tab_more, R.drawable.tab_ic_more, new Intent()
                .setAction("com.bt.voiceapps.core.MORE")
                .setPackage(getPackageName()));
                
            // Registered only on the first fill, together with the tabs.
            getTabHost().setOnTabChangedListener(this);
        }
    }
    
    /**
     * Create a single Tab
     * @param labelId
     * @param drawableId
     * @param intent
     */
    protected void setupTab(final int labelId, final int drawableId, final Intent intent) {
        String label = getString(labelId);
        // Tag and label are the same string, which is what every
        // setCurrentTabByTag(getString(...)) call in this class relies on.
        String tag = label;
        // The indicator is a custom inflated view rather than plain text and icon.
        View tabview = createTabView(getTabHost().getContext(), drawableId, label);
        TabHost.TabSpec setContent = getTabHost().newTabSpec(tag).setIndicator(tabview).setContent(intent);
        getTabHost().addTab(setContent);
    }

    /**
     * Helper to create the layout for the Tab buttons
     * @param text
     * @return a View containing the contents of a tab button.
     */
    private static View createTabView(final Context context, int resid, final String text) {
    	View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    	ImageView iv = (ImageView)view.findViewById(R.id.tabsIcon);
    	// The icon is applied as the view's background, not as its image source.
    	iv.setBackgroundResource(resid);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
    
    /**
     * Launch an Activity's for a Tab.
     * Registers the Activity for this Tab, creates Tab and sets Tab content. 
     * @param tag
     * @param intent
     * @param indicatorId
     */
    protected void startActivityInTab(String tag, Intent intent, int indicatorId, int drawableId) {
    	
    	Resources resources = getResources();
    	Drawable drawable = resources.getDrawable(drawableId);
    	
        // Unlike setupTab, this uses the built-in text-plus-drawable indicator instead of the
        // inflated tabs_bg view.
        TabHost.TabSpec spec = getTabHost()
            .newTabSpec(tag)
            .setIndicator(getString(indicatorId), drawable)
            .setContent(intent);

        getTabHost().addTab(spec);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// inflates the main menu
    	MenuInflater inflater = getMenuInflater();
    	// Returning true makes the inflated menu visible.
    	inflater.inflate(R.menu.main, menu);
    	return true;
    }
    
    /**
     * Implements the Activity interface for handling the selection of a menu item selected within the Activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	return CommonMenuItems.onOptionsItemSelected(this, item);
    }
    
    /**
     * Implements the TabActivity interface for a change in a Tab selection.
     */
    public void onTabChanged(String tabId) {
        // Every tab switch hides the soft keyboard so it does not carry over into the next tab's
        // activity.
        KeyboardUtil.hideKeyboard(this, getTabHost());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mLogoutReceiver);
        this.unregisterReceiver(mStateChangedReceiver);
        
        // Only the connection from the most recent resume is still bound; earlier ones were
        // unbound in onResume.
        if (mSipStack != null) {
            unbindService(mSipStack);
        }
	}
    
	@Override
	protected void onNewIntent(Intent intent) {
	    String action = intent.getAction();
	    // A switch-tabs intent selects the tab whose tag equals the TAB_ID extra; a missing extra
	    // leaves the current tab.
	    if (action != null && action.equals(ACTION_SWITCH_TABS)) {
	        String tabId = intent.getStringExtra(TAB_ID);
	        if (tabId != null) {
    	        getTabHost().setCurrentTabByTag(tabId);
	        }
	    }
		// Storing the new intent lets the following onResume read its data and extras, including a
		// number to dial.
		setIntent(intent); // reset the intent
		super.onNewIntent(intent);
	}
	
	  private void gotToDialer() {
	        getTabHost().setCurrentTabByTag(getString(R.string.tab_keypad));
	    }
	
	
	@Override
	protected void onPause() {
	    super.onPause();    
	    
		// Audio routing and clearing instance happen only on a real finish, not on an ordinary
		// pause.
		if (isFinishing()) {
		    try {
		        LinphoneManager.getInstance().routeAudioToReceiver();
		    } catch (Exception e) {
		        Log.e("BTVoiceApps", "Not able to route audio to receiver.", e);
		    }
		    instance = null;
		}	
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	    // Captured once per resume so the worker thread reads this intent even if getIntent
	    // changes later.
	    final Intent launchIntent = this.getIntent();
	        
        Intent linphoneServiceIntent = new Intent(Intent.ACTION_MAIN)
        .setClass(getApplicationContext(), LinphoneService.class);
        
        // The previous resume's connection is released only after the new one is bound, so the
        // service never loses its last binding in between.
        final ServiceConnection previousSipStack = mSipStack;
        
            mSipStack = new ServiceConnection() {
                public void onServiceDisconnected(ComponentName name) {
                }
                
                // Runs on the main thread, so the blocking registration wait and call handling
                // below are moved to a separate thread.
                public void onServiceConnected(ComponentName cname, android.os.IBinder binder) {
                    Log.d("BTVoiceApps", "Connected to service...");
                    
                    // The service is bound by now, so the core can be inspected off the UI thread.
                    Thread thread = new Thread() {
                        public void run() {
                            LinphoneCore lc = LinphoneFacade.getLc();

                            // An active call takes priority: a pending incoming invite opens the
                            // incoming-call screen, otherwise an existing call opens the in-call
                            // screen, and either return skips the tab and dialing logic.
                            if (lc != null && lc.isIncall()) {
                                if (lc.isInComingInvitePending()) {
                                    startIncomingCallActivity();                
                                    return;
                                } else if (lc.getCurrentCall() != null){
                                    enterIncallMode(lc);                            
                                    return;
                                }
                            }
                            
                            if (launchIntent != null) {
                                String val = launchIntent.getStringExtra(STARTING_TAB);
                        
                                // Tab changes are posted to the UI thread because this code runs
                                // on the worker thread.
                                if ((val != null) && val.equalsIgnoreCase(NOTIFICATION_VOICEMAIL)) {
                                    MainTabActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainTabActivity.this.getTabHost().setCurrentTabByTag(getString(R.string.tab_voicemail));}
                                    });
                                }
                                
                                // An intent without data carries no number, so no outbound call is
                                // attempted.
                                if (launchIntent.getData() == null) {
                                    try {
                                        // Goes to the dialer only when the service is ready and
                                        // the core is either absent or in a call with an incoming
                                        // invite still pending.
                                        if (LinphoneService.isReady()
                                                && (lc == null || lc.isIncall())) {
                                                    
                                            if (lc != null && lc.isInComingInvitePending()) {
                                                // if there's an incoming call then go to the dialer
                                                MainTabActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        gotToDialer();
                                                    }
                                                });
                                            }
                                        }
                                    } catch(Exception e) {
                                        Log.e(
                                                "BTVoiceApps",
                                                "MainTabActivity: onResume() : Exception occurred accessing LinphoneManager");
                                    }
                                } else {
                                    boolean isRegistered;
                                    
                                    try {
                                        String numberEncoded = PhoneFormatterUtil
                                            .removeIllegalCharsFromNumber(launchIntent
                                                .getDataString());
                                        
                                        // Uri.decode turns percent escapes such as "%2B" back into
                                        // characters such as "+".
                                        final String phoneToCall = Uri.decode(numberEncoded);
                                        
                                        Log.d("BTVoiceApps",
                                            "Making outbound call to number: "
                                                    + phoneToCall);

                                        Log.d("BTVoiceApps", "*** BOUND TO SERVICE");
                                        
                                        // The registration result is only logged; the outbound
                                        // call below is placed whether or not it reports
                                        // registered.
                                        isRegistered = RegistrationStateController.isRegistered(
                                                MainTabActivity.this, 5);
                                        
                                        Log.d("BTVoiceApps",
                                            "*** Done with attempting to register!  Registered: "
                                                    + isRegistered);
                                        CallHandler.makeOutboundCall(MainTabActivity.this, phoneToCall);
                                    } catch (Exception e) {
                                        Log.e("BTVoiceApps",
                                                "Make Call Failed: Exception occured formatting number: "
                                                        + launchIntent.getData().toString()
                                                        , e);
                                    } finally {
                                        // Clearing the intent in finally means a later resume
                                        // finds no data and does not dial the same number again,
                                        // even after a failure.
                                        MainTabActivity.this.setIntent(null);
                                    }
                                }
                        }
                        }
                    };
                    
                    thread.start();
                }
            };

            // The new connection is bound before the previous one is released.
            boolean result = bindService(linphoneServiceIntent, mSipStack, Context.BIND_AUTO_CREATE);
            Log.d("BTVoiceApps", "*** BIND RESULT: " + result);
            if (previousSipStack != null) {
                unbindService(previousSipStack);
            }
            
            int dialog = Preferences.getIntegerPreference(this, SHOW_DIALOG_ON_RESUME, 0);
            if (dialog > 0) {
                // The dialog id is reset right after showing so it is not shown again on the next
                // resume.
                showDialog(dialog);
                Preferences.setIntegerPreference(this, SHOW_DIALOG_ON_RESUME, 0);
            }
	}
	
    /**
	* Whenever we gain focus we need to cancel a pending deregistration from the zalbera service.
	*/
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    try {
	       if (hasFocus) {
    	       // Regaining focus cancels a pending deregistration, and losing focus schedules one;
    	       // errors are only logged so focus handling never throws.
    	       UnregistrationService.cancelDeregistration(this);
    	   } else {
    	       UnregistrationService.scheduleDeregistration(this);
    	   }
	    } catch(Throwable t) {
	        Log.w("BTVoiceApps", "Error occurred on focus change processing.  hasFocus=" + hasFocus, t);
	    }
	}
	
	/**
	* Switches to the IncomingCall activity.
	*/
	private void startIncomingCallActivity() {
		Intent intent = new Intent("com.bt.voiceapps.core.INCOMING_CALL").setPackage(this.getPackageName());
		// The extra asks the incoming-call screen to ignore the keyguard state, and NEW_TASK
		// allows starting it from the worker thread and from the receiver.
		intent.putExtra("com.bt.voiceapps.EXTRA_IGNORE_KEYGUARD_STATUS", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
   /**
    * Only two states trigger navigation: IncomingReceived always opens the incoming-call screen,
    * while Connected opens the in-call screen only for incoming calls; every other state is just
    * logged.
    */
   public void onCallStateChanged (LinphoneCall call, LinphoneCall.State state, String message, final int sipCode){
        
        Log.d("BTVoiceApps", "*** MainTabActivity.CallState.sipCode = " + sipCode);
        
        LinphoneCore lc = LinphoneFacade.getLc();
        if (lc == null) {
            Log.e("BTVoiceApps", "*** MainTabActivity.CallState LinphoneCore not ready");
        } else {
            
            // Handle the on call state for the callee.
            if (state == LinphoneCall.State.IncomingReceived) {
                startIncomingCallActivity();
            } else if (state == LinphoneCall.State.Connected) { // A call is established then enter InCall view mode.
                // Only incoming calls switch to the InCall view here.
                if (call.getDirection() == CallDirection.Incoming) {
                    enterIncallMode(lc);
                }
            }
        }
    }
    
    
    private void enterIncallMode(LinphoneCore lc) {
        // The remote address is read from the facade's current call rather than from the lc
        // argument.
        LinphoneAddress la = LinphoneFacade.getLc().getCurrentCall().getRemoteAddress();
        String callerName = LinphoneManager.extractADisplayName(getResources(), la);
        Intent intent = new Intent("com.bt.voiceapps.core.INCALL").setPackage(this.getPackageName());
        intent.putExtra("com.bt.voiceapps.core.EXISTING_CALL", true);
        String phone = la.getDisplayName();
        if (phone == null || phone.length() < 1) {
            // Example: an address whose display name is empty falls back to its user name, such as
            // the number part of the SIP URI.
            phone = la.getUserName(); // fall back to the user name when there is no display name.
        }
        
        intent.putExtra("com.bt.voiceapps.core.PHONE_TO_CALL", phone);
        // The name extracted by LinphoneManager is passed as the contact key, alongside the phone
        // value.
        intent.putExtra("com.bt.voiceapps.core.CONTACT_KEY", callerName);
        
        startActivity(intent);
    }
    
    protected boolean crashLogInMemory (String fName)
    {
        boolean exist = false;
        // Checks a fixed path under /sdcard and returns true only when that file exists.
        File f = new File("/sdcard/" + fName);
        if(f.exists()){
            Log.d("BTVoiceApps", "Crash logs in memory");
            exist = true;
        }
        return exist;
    }
}
