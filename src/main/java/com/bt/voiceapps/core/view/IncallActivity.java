/*
 * Runs the screen for one VoIP call. It reads the number and call direction from the launching
 * intent, then places a new call, attaches to an existing one, or checks an inbound one through
 * the Linphone core. After that it reacts to call-state broadcasts, each of which goes through
 * processCurrentCallState. That method either starts the per-second timer, shows the end-of-call
 * summary, or hands a SIP code to handleError, which picks a tone and a status label. The summary
 * path, the tone path and a tap on the finished screen all end in setEndCallState, which runs
 * postHandleCall at most once. Around the call, the activity holds a screen wake lock, blanks the
 * window from the proximity sensor while resumed, and keeps a "call active" preference so a
 * relaunch from the recents list can be told apart from a live call.
 */
package com.bt.voiceapps.core.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.service.UnregistrationService;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.BluetoothManager;
import org.linphone.LinphoneManager;
import org.linphone.SoftVolumeActivity;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;
import org.linphone.ui.HangCallButton;
import org.linphone.ui.IncallTimer;

/**
 * Deprecated platform APIs are used here, such as the screen-bright wake lock and
 * ImageView.setAlpha(int), hence the suppressed warnings. Subclasses change behaviour through the
 * protected hooks: getLayoutId, checkForInConference, launchMainTabActivity, handleCallConnected
 * and postHandleCall.
 */
@SuppressWarnings("deprecation")
public class IncallActivity extends SoftVolumeActivity implements
		OnClickListener {
	/**
	 * isCallQualityPoor counts a current quality strictly between 0 and this value as poor; a
	 * reading of 0 is never counted as poor.
	 */
	private static final int POOR_CALL_QUALITY_THRESHOLD = 4;
	/**
	 * How long, in milliseconds, the poor-quality bar stays visible. While it is visible, the
	 * timer does not test quality again.
	 */
	private static final int CALL_QUALITY_DISPLAY_TIME = 5000;

	/**
	 * End code used when a "Call terminated" message arrives without the user having pressed end
	 * call; it goes with the failure tone instead of the summary.
	 */
	public static final int CALL_TERMINATED_LOST_MEDIA = 101;
	public static final String PICTURE_URI_KEY = "picture_uri";
	/**
	 * Pause, in milliseconds, between showing the summary and calling setEndCallState. The back
	 * button is ignored during this pause.
	 */
	protected static final long PAUSE_AFTER_CALL_END_MS = 1500;

	public static final String EXTRA_INBOUND_CALL = "com.bt.voiceapps.core.INBOUND_CALL";
	public static final String EXTRA_OUTBOUND_CALL = "com.bt.voiceapps.core.OUTBOUND_CALL";
	public static final String EXTRA_EXISTING_CALL = "com.bt.voiceapps.core.EXISTING_CALL";
	public static final String EXTRA_PHONE_NUMBER_TO_DISPLAY = "com.bt.voiceapps.core.PHONE_NUMBER_TO_DISPLAY";
	public static final String EXTRA_CONTACT_KEY = "com.bt.voiceapps.core.CONTACT_KEY";
	public static final String EXTRA_PHONE = "com.bt.voiceapps.core.PHONE_TO_CALL";
	private static final int TONE_PLAY_DURATION_DEFAULT_MILLIS = 10000;
	/**
	 * These are static, so they describe the most recent launch across all instances. onCreate
	 * sets exactly one of them to true whenever extras are present.
	 */
	protected static boolean mInboundCall = false;
	protected static boolean mOutboundCall = false;
	protected static boolean mExistingCall = false;

	/**
	 * Created on the UI thread during construction. The TimerTask runs on the Timer's own thread
	 * and posts its view updates through this handler.
	 */
	private Handler mHandler = new Handler();
	private Timer mTimer;
	private TextView mPoorQualityBar;
	private TextView mElapsedTime;
	private TextView mNetworkType;
	/**
	 * Written on the timer thread and read inside the runnables it posts to the UI thread.
	 */
	private int mDuration = 0;
	private TextView mContactText;

	private PowerManager.WakeLock mWakeLock;
	protected ViewFlipper mFlipper;
	private BroadcastReceiver mStateChangedReceiver;
	private View mMainFrame;
	/**
	 * Because the field is static, a listener left set by any instance makes startProximitySensor
	 * return early in every instance until stopProximitySensor clears it.
	 */
	private static SensorEventListener mSensorEventListener;
	/**
	 * Set by handleEndCall before the call is terminated. It lets processCurrentCallState tell a
	 * user hang-up from a remote termination, and stops a user-ended busy result from being
	 * tracked as engaged.
	 */
	protected boolean mEndCallButtonClicked;
	/**
	 * Once-only guard for setEndCallState, so postHandleCall runs a single time even when several
	 * end paths fire.
	 */
	private boolean mNotified;
	private boolean mAudioFocused;
	protected float mLastAverageCallQuality;
	protected String mPhone;
	protected String mNumberToDisplay;
	private SensorManager mSensorManager;
	protected ImageButton mAddContactButton;
	protected boolean mInConference;

	/**
	 * Chosen by processCurrentCallState, then used by setResult in showSummaryAndFinish and passed
	 * to postHandleCall.
	 */
	private int mEndCallState;
	protected ImageButton mEndCallButton;
	protected boolean mIsSpeakerEnabled;
	/**
	 * Saved by playErrorAudioAndFinish before it switches to MODE_IN_CALL; stopTones restores it.
	 */
	protected int mOriginalAudioMode;
	protected Bitmap unknownImage;
	private MediaPlayer mToneMediaPlayer;
	protected HangCallButton mHangup;
	protected AudioManager mAudioManager;
	protected BluetoothManager mBluetoothManager;
	protected View mNumpadShow;
	protected View mNumpadClose;
	private ImageButton mEndCallButtonOnFlip;
	/**
	 * When true, onPause does not mark the call as active, and a tap on the flipper ends the
	 * screen at once.
	 */
	private boolean mCallFinished = false;
	protected boolean mCallConnected = false;
	/**
	 * True only during the pause after the summary is shown.
	 */
	protected boolean mSuppressBackButton = false;
	/**
	 * Checked under the method's lock, so the end button and a CallEnd broadcast arriving together
	 * start only one summary thread.
	 */
	private boolean mSummaryAlreadyShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// These flags wake the screen and show it over the lock screen for an incoming call, keep
		// it on, and ignore cheek touches on the display.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(getLayoutId());
		if (mToneMediaPlayer != null) {
			stopTones();
		}

		mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		// Communication mode stays set for the call. The error-tone path switches to MODE_IN_CALL
		// and later restores the mode it saved.
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// The hardware volume keys control the music stream, which is also the stream the error
		// tones play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize wakelock
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Incall");
		// Not reference-counted, so each acquire in onResume is balanced by the single release in
		// onPause, however many times the activity is resumed.
		mWakeLock.setReferenceCounted(false);

		mMainFrame = findViewById(R.id.main_frame);

		mNumpadClose = findViewById(R.id.hide_keypad_button);
		mNumpadClose.setOnClickListener(this);

		mNumpadShow = findViewById(R.id.show_keypad_button);
		mNumpadShow.setOnClickListener(this);

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mFlipper.setInAnimation(this, R.anim.grow_from_middle);
		mFlipper.setOutAnimation(this, R.anim.shrink_to_middle);

		mAddContactButton = (ImageButton) findViewById(R.id.add_contact_button);
		mAddContactButton.setOnClickListener(this);
		unknownImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.profile_pic);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		mPoorQualityBar = (TextView) findViewById(R.id.poor_call_quality_indicator);
		mPoorQualityBar.setVisibility(View.GONE);

		// After the call has finished, a tap ends the screen without waiting for the summary
		// pause. The mNotified guard stops the pending pause thread from ending it a second time.
		mFlipper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("BTVoiceApps", "*** User hit IncallActivity");
				if (mCallFinished) {
					setEndCallState(mEndCallState);
				}
			}
		});

		boolean routeToBT = getResources().getBoolean(
				R.bool.route_audio_to_bluetooth_if_available);

		mBluetoothManager = BluetoothManager.getInstance();
		// Bluetooth routing needs all four: the resource flag set, a headset present, the Linphone
		// manager created, and the speaker not enabled.
		if (routeToBT && mBluetoothManager.isBluetoothHeadsetAvailable()
				&& LinphoneManager.isInstanciated() && !mIsSpeakerEnabled) {

			mBluetoothManager.routeAudioToBluetooth();
			// The same routing request is issued again 500 ms after the immediate one.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothManager.routeAudioToBluetooth();
				}
			}, 500);
		}
		ToggleButton muteToggleButton = (ToggleButton) findViewById(R.id.mute_toggle_button);
		muteToggleButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						LinphoneFacade.getLc().muteMic(isChecked);
					}
				});

		final ToggleButton speakerToggleButton = (ToggleButton) findViewById(R.id.speaker_toggle_button);
		speakerToggleButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.d("BTVoiceApps", "Speaker button toggled.  Current: " + isChecked);
						// The field is set before toggleSpeaker runs, because toggleSpeaker reads
						// it to choose the route.
						mIsSpeakerEnabled = isChecked;
						toggleSpeaker();
					}
				});

		mEndCallButton = (ImageButton) findViewById(R.id.end_call_button);
		mEndCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In a conference, ending the call needs confirmation: the dialog's listener calls
				// handleEndCall, and null is passed for the other action.
				if (mInConference) {
					DialogUtil.create7_2_3Dialog(IncallActivity.this,
							new OnClickListener() {
								@SuppressLint("NewApi")
								@Override
								public void onClick(View v) {
									handleEndCall();
								}
							}, null);
				} else {
					handleEndCall();
				}
			}
		});

		// A second end-call button on the flipped keypad page, with the same conference
		// confirmation.
		mEndCallButtonOnFlip = (ImageButton) findViewById(R.id.end_call_button_on_flip);
		mEndCallButtonOnFlip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInConference) {
					DialogUtil.create7_2_3Dialog(IncallActivity.this,
							new OnClickListener() {
								@SuppressLint("NewApi")
								@Override
								public void onClick(View v) {
									handleEndCall();
								}
							}, null);
				} else {
					handleEndCall();
				}
			}
		});

		mElapsedTime = (TextView) findViewById(R.id.incallElapsedTime);
		mNetworkType = (TextView) findViewById(R.id.networkType);
		mNetworkType.setVisibility(View.INVISIBLE);

		// The CALL action carries a state name. DISPLAY_STATUS is only turned into CallEnd when
		// its message equals "Call ended". For either action, a state extra naming Connected then
		// also sets mCallConnected and calls handleCallConnected.
		mStateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String newState = intent.getStringExtra("com.bt.zalbera.sip.STATE");
				String msg = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");
				int sipCode = intent.getIntExtra("com.bt.zalbera.sip.SIP_CODE", -1);

				Log.d("BTVoiceApps", "*** STATE CHANGED RECEIVED IN INCALL ACTIVITY! ACTION="
						+ action + ", state=" + newState + ", msg=" + msg + ", code=" + sipCode);

				if (action.equals("com.bt.zalbera.state_change.CALL")) {
					// Turns the state name sent in the broadcast into the LinphoneCall.State enum.
					LinphoneCall.State state = LinphoneCall.State.fromString(newState);
					Log.d("BTVoiceApps", "*** CALL STATE CHANGED: " + state.toString() + ", sipCode=" + sipCode);
					processCurrentCallState(state, sipCode, msg);
				} else if (action.equals("com.bt.zalbera.state_change.DISPLAY_STATUS")) {
					if (msg.equals("Call ended")) {
						sipCode = intent.getIntExtra("com.bt.zalbera.sip.SIP_CODE", -1);
						processCurrentCallState(LinphoneCall.State.CallEnd, sipCode, msg);
					}
				}
				// If we're connected, update the UI
				if (newState != null && newState.equals(LinphoneCall.State.Connected.toString())) {
					Log.d("BTVoiceApps", "Call state connected detected");
					mCallConnected = true;
					handleCallConnected();
				}
			}
		};
		// The first action in the filter has no branch of its own in onReceive; such broadcasts
		// reach only the Connected check at the end.
		IntentFilter filter = new IntentFilter(
				"com.bt.zalbera.SIP_STATE_CHANGE");
		filter.addAction("com.bt.zalbera.state_change.CALL");
		filter.addAction("com.bt.zalbera.state_change.DISPLAY_STATUS");

		// Registered through the application helper and unregistered in onDestroy.
		VoiceApplication.registerAppReceiver(this, mStateChangedReceiver, filter);

		Intent intent = getIntent();
		if (intent != null) {
			final int flags = intent.getFlags();

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean preExistingAcive = settings.getBoolean(
					"pref_call_active", false);

			// If the activity was relaunched from the recents list and onPause did not leave a
			// call marked active, the old extras are cleared and launchMainTabActivity is called.
			// Returning here skips the direction checks below, so the relaunch never reaches call
			// setup.
			if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
					&& !preExistingAcive) {

				Bundle extras = intent.getExtras();
				if (extras != null) {
					Log.d("BTVoiceApps", "Intent Launched from Recents. " + "Extras to be cleared: "
							+ extras.keySet());
					extras.clear();
					mCallFinished = true;
					launchMainTabActivity();
				}
				return;
			}
		}
		
		// With no extras there is no number, so the activity finishes. The else branch needs a
		// non-null EXTRA_PHONE, because mPhone.length() is called on it.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.e("BTVoiceApps", "Extras not given for incall activity.");
			finish();
		} else {
			mPhone = getIntent().getStringExtra(EXTRA_PHONE);

			Log.d("BTVoiceApps", "*** Phone : " + mPhone);

			if (getIntent().hasExtra(EXTRA_PHONE_NUMBER_TO_DISPLAY)) {
				mNumberToDisplay = getIntent().getStringExtra(
						EXTRA_PHONE_NUMBER_TO_DISPLAY);
			} else {
				Log.d("BTVoiceApps", "*** EXTRA_PHONE_NUMBER_TO_DISPLAY not found");
				// Falls back to the dialled number when no separate display number was given.
				mNumberToDisplay = mPhone;
			}

			Log.d("BTVoiceApps", "*** NumberToDisplay : " + mNumberToDisplay);

			AddressAware numpad = (AddressAware) findViewById(R.id.Dialer);
			AddressText address = (AddressText) findViewById(R.id.SipUri);
			numpad.setAddressWidget(address);
			address.setText(mPhone);
			// Must be done after setting the AddressText or it won't work
			address.setSelection(mPhone.length());

			address.setEnabled(false);

			updateContactDetails();
			// Computed before the direction handlers run, because the existing-call path and the
			// StreamsRunning path both read mInConference.
			mInConference = checkForInConference(mPhone);
			// Each direction extra is removed once it is read. The three static flags are set so
			// that exactly one of them is true.
			if (getIntent().getExtras().containsKey(EXTRA_INBOUND_CALL)) {
				getIntent().removeExtra(EXTRA_INBOUND_CALL);
				mInboundCall = true;
				mOutboundCall = false;
				mExistingCall = false;
				startInboundCallHandling();
			} else if (getIntent().getExtras().containsKey(EXTRA_OUTBOUND_CALL)) {
				getIntent().removeExtra(EXTRA_OUTBOUND_CALL);
				mInboundCall = false;
				mOutboundCall = true;
				mExistingCall = false;
				startOutboundCallHandling();
			} else {
				mInboundCall = false;
				mOutboundCall = false;
				mExistingCall = true;
				startExistingCallHandling();
			}
		}
	}
	
	/**
	 * Looks up the contact by the formatted display number, then fills in the caller name, phone
	 * type, contact line and photo. When the contact has no name, the display number is shown
	 * instead.
	 */
	protected void updateContactDetails(){
		LocalAndroidContact localContact;
		ContactManager.getInstance();
		localContact = ContactManager.getContactByNumberNew(
				this,
				PhoneNumberUtils
						.formatNumber(mNumberToDisplay));
		TextView displayNameView = (TextView) findViewById(R.id.CallerName);
		TextView phType = (TextView) findViewById(R.id.phoneType);
		if( !localContact.equals(null) ){
			disableAddContact();
			mContactText = (TextView) findViewById(R.id.ContactText);
			Typeface newBTFont = Typeface.createFromAsset(getAssets(),
						"NewBT.ttf");
			mContactText.setTypeface(newBTFont);
			mContactText.setText(localContact.getName() + " - " + localContact.getType());
			String displayString = localContact.getName();
			if (displayString == null) {
				displayString = mNumberToDisplay;
			}
			displayNameView.setText(displayString);
			phType.setText(capitaliseFirstCharacter(localContact.getType()));
		} else {
			displayNameView.setText(mPhone);
			phType.setText("");
		}
		ImageView contactPhoto = (ImageView) findViewById(R.id.contact_photo_img);
		byte[] photo = ContactManager.getLocalContactPhoto(this,localContact.getId());
		// The default profile image is used when there are no photo bytes or the bytes do not
		// decode.
		if(photo != null && photo.length >= 1){
			Bitmap contact = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			if (contact == null) {
				contact = unknownImage;
			}
			contactPhoto.setImageBitmap(contact);
		} else{
			contactPhoto.setImageBitmap(unknownImage);
		}
	}

	/**
	 * Wi-Fi is checked each time the activity starts. Any other state, including no network at
	 * all, is labelled as a mobile data call.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Check for connectivity
		ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) {
			updateCallStatus(CallStatus.WIFI_CALL);
			Log.i("BTVoiceApps",
					"Detected network type: "
							+ getString(R.string.incall_using_wifi));
		} else {
			updateCallStatus(CallStatus.MOBILE_DATA_CALL);
			Log.i("BTVoiceApps", "Detected network type: "
					+ getString(R.string.incall_using_mobile_data));
		}
	}
	
	protected void disableAddContact() {
		// 0x99 is 153 out of 255, about 60% opacity, so the disabled button is visibly dimmed.
		mAddContactButton.setAlpha(0x99);
		mAddContactButton.setEnabled(false);
	}

	/**
	 * Hook for the recents-relaunch case in onCreate; it does nothing here.
	 */
	protected void launchMainTabActivity() {
	}

	/**
	 * Attaches to a call already in progress and replays its current state. If the core has no
	 * current call, it runs the same ending path as the end-call button, including the conference
	 * confirmation.
	 */
	private void startExistingCallHandling() {
		Log.d("BTVoiceApps", "*** Call Direction: EXISTING");
		LinphoneManager.AddressType address = new AddressText(this, null);
		address.setText(mPhone);
        
		startTimer();
		
		LinphoneCall currentCall = LinphoneFacade.getLc().getCurrentCall();
		
		// check to see if ongoing call has ended
		if(currentCall != null){
			processCurrentCallState(currentCall.getState(), -1, null);
		} else{
			if (mInConference) {
				DialogUtil.create7_2_3Dialog(IncallActivity.this,
						new OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								handleEndCall();
							}
						}, null);
			} else {
				handleEndCall();
			}
		}
	}

	/**
	 * If the core has no current call, the inbound call is already gone, so the dialer is opened
	 * and this screen finishes. Otherwise the call's current state is replayed.
	 */
	private void startInboundCallHandling() {
		Log.d("BTVoiceApps", "*** Call Direction: INBOUND");
		
		startTimer();
		
		LinphoneCall currentCall = LinphoneFacade.getLc().getCurrentCall();
		if(currentCall == null){
			Intent intent = new Intent("com.bt.voiceapps.core.DIALER")
					.setPackage(getPackageName());
			startActivity(intent);
			finish();
		} else{
			processCurrentCallState(currentCall.getState(), -1, null);
		}
	}

	/**
	 * A failure to start the call is treated as handleError(Integer.MAX_VALUE). That value is at
	 * least 600, so it picks nu_tone and opens the call-failed screen with an unknown reason
	 * before the tone plays.
	 */
	protected void startOutboundCallHandling() {
		Log.d("BTVoiceApps", "*** Call Direction: OUTBOUND");
		
		LinphoneManager.AddressType address = new AddressText(this, null);
		address.setText(mPhone);
		
		try {
			LinphoneFacade.newOutgoingCall(this, address);
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not start outbound call.", e);
			handleError(Integer.MAX_VALUE);
		}
	}

	protected int getLayoutId() {
		return R.layout.incall;
	}

	/**
	 * CallEnd only acts once no calls remain in the core, so one leg ending while another is
	 * active does nothing. Error always goes to handleError. StreamsRunning starts the timer,
	 * which is a no-op if the timer already exists. Any other state is ignored.
	 */
	public void processCurrentCallState(LinphoneCall.State state, int sipCode, String msg) {
		Log.d("BTVoiceApps", "*** IncallActivity - call state changed: " + state + ", msg=" + msg + ", sip=" + sipCode);
		
		if (state == LinphoneCall.State.CallEnd) {
			
			LinphoneCore lc = LinphoneFacade.getLc();
			LinphoneCall[] calls = null;
			if (lc != null) {
				calls = lc.getCalls();	
			}

			if (calls == null || calls.length == 0) {
				UnregistrationService.scheduleDeregistration(this);

				// A "Call terminated" message the user did not cause is treated as lost media and
				// gets a failure tone. Every other CallEnd shows the summary with RESULT_OK.
				if(msg != null && msg.contains("Call terminated") && !mEndCallButtonClicked) {	
					mEndCallState = CALL_TERMINATED_LOST_MEDIA;
					playErrorAudioAndFinish(R.raw.failed_400_3_slower);
				} else {
	
					mEndCallState = Activity.RESULT_OK;
					showSummaryAndFinish();
				}
			}
		} else if (state == LinphoneCall.State.Error) {
			mEndCallState = Activity.RESULT_CANCELED;
			UnregistrationService.scheduleDeregistration(this);
			handleError(sipCode);
		} else if (state == LinphoneCall.State.StreamsRunning){
			Log.d("BTVoiceApps", "*** STARTING IN CALL TIMER BECAUSE STATE IS 'STREAMS RUNNING'");
			if(mInConference){
				//This triggers DTMF to enter into conference
				LinphoneFacade.getLc().sendDtmf('1');	
				finish();
			} else{
				startTimer();
			}
		}
	}

	/**
	 * Maps a SIP code to a tone and a user-facing result. Busy or cancelled codes (486, 487) get
	 * busy_tone. Codes 400–499, 501–504 and 600 and above get nu_tone. Codes 500 and 505–599 get
	 * ee_tone. Below 400, including -1, no tone is chosen, so this method neither plays audio nor
	 * finishes. Examples: 404 gives nu_tone, 500 gives ee_tone, 503 gives nu_tone.
	 */
	protected void handleError(int sipCode) {

		Log.d("BTVoiceApps", "*** Processing SIP error code: " + sipCode);

		// The timer is stopped first, so its per-second update cannot overwrite the status label
		// set below.
		stopBackgroundTimer();
		OmnitureUtils.track(getApplicationContext(), OmnitureTags.Tags.OMCallingOutboundCallFailed, true);

		int tone = -1;

		switch (sipCode) {
		case 486:
		case 487:
			tone = R.raw.busy_tone;
			break;
		default:
            if ((sipCode >= 400 && sipCode < 500) || (sipCode >= 501 && sipCode <= 504) || (sipCode >= 600)) {
                tone = R.raw.nu_tone;
            } else if (sipCode >= 500 && sipCode < 600) {
                tone = R.raw.ee_tone;
            }
			break;
		}

		// Code 433 opens a call-failed screen with the blocked reason. Failures to start that
		// screen are swallowed, and the tone still plays.
		if (sipCode == 433) {
			Intent intent = new Intent(" ").setPackage(getPackageName());
			intent.putExtra("com.bt.voiceapps.homeaway.PHONE_NUMBER", mPhone);
			intent.putExtra("com.bt.voiceapps.homeaway.REASON",
					CallFailedActivity.FAILED_REASON_CALL_BLOCKED);
			try {
				startActivity(intent);
			} catch (Exception e) {
				// Consume exceptions.
			}
		} else if (sipCode != 486 && sipCode != 487) {
			// && binds tighter than ||, so this reads as 480, 502, 503, 504, or (at least 500 and
			// not 501 and not 603). For example, 480 and 500 open the call-failed screen; 404, 501
			// and 603 fall through to the number-not-recognised label.
			if (sipCode == 480 || sipCode == 502 || sipCode == 503
					|| sipCode == 504 || (sipCode >= 500 && sipCode != 501)
					&& sipCode != 603) {

				OmnitureUtils.trackError(getApplicationContext(),
						OmnitureTags.Tags.OMCallingOutboundCallFailed,
						OmnitureTags.Errors.OMErrorCallFailedSIPError);
				Intent intent = new Intent("com.bt.voiceapps.core.CALL_FAILED")
						.setPackage(getPackageName());
				intent.putExtra("com.bt.voiceapps.homeaway.PHONE_NUMBER", mPhone);
				intent.putExtra("com.bt.voiceapps.homeaway.INSERT_LOCAL_LOG", false);
				intent.putExtra("com.bt.voiceapps.homeaway.REASON",
						CallFailedActivity.FAILED_REASON_UNKNOWN);
		
				try {
					startActivity(intent);
				} catch (Exception e) {
					// Consume exceptions.
				}
			} else if ((sipCode >= 400 && sipCode < 500) || sipCode == 501
					|| sipCode == 603) {
				OmnitureUtils.trackError(getApplicationContext(),
						OmnitureTags.Tags.OMCallingOutboundCallFailed,
						OmnitureTags.Errors.OMErrorCallFailedInvalidNumber);
				updateCallStatus(CallStatus.NUMBER_NOT_RECOGNISED);
			}
		} else {
			// A busy result is tracked as engaged only when the user did not end the call; the
			// busy label is shown either way.
			if (!mEndCallButtonClicked) {
				OmnitureUtils.trackError(getApplicationContext(), OmnitureTags.Tags.OMCallingOutboundCallFailed, 
						OmnitureTags.Errors.OMErrorCallFailedEngaged);
			}
			updateCallStatus(CallStatus.BUSY);
		}

		if (tone != -1) {
			playErrorAudioAndFinish(tone);
		}
	}

	/**
	 * Plays the tone on a background thread. It switches to MODE_IN_CALL, matches the speaker to
	 * Linphone's state, starts the player, then blocks that thread for 5000 ms. onPostExecute then
	 * runs on the UI thread: it stops the timer and the tone, which restores the saved mode, and
	 * ends through setEndCallState. If the player cannot be created, the failure is logged and the
	 * ending still happens.
	 */
	private void playErrorAudioAndFinish(final int toneResourceId) {
		new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				try {
					Log.d("BTVoiceApps", "*** Playing TONE in background");
					
					mOriginalAudioMode = mAudioManager.getMode();
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					mAudioManager.setSpeakerphoneOn(LinphoneManager.getInstance().isSpeakerOn());
	
					mToneMediaPlayer = MediaPlayer.create(IncallActivity.this,
							toneResourceId);

					mToneMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mToneMediaPlayer.start();

					Log.d("BTVoiceApps", "*** Sleeping for 10 seconds");
					
					SystemClock.sleep(5000);
				} catch (Throwable t) {
					Log.w("BTVoiceApps", "Could not prepare media player.", t);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.d("BTVoiceApps", "*** On post execute");
				stopBackgroundItems();
				setEndCallState(mEndCallState);
			}
		}.execute(toneResourceId);
	}

	/**
	 * The network labels go into mNetworkType. The two error statuses replace the elapsed-time
	 * text instead.
	 */
	protected void updateCallStatus(CallStatus callStatus) {
		switch (callStatus) {
		case MOBILE_DATA_CALL:
			mNetworkType.setText(R.string.incall_mobile_data_nw);
			mNetworkType.setVisibility(View.VISIBLE);
			break;
		case WIFI_CALL:
			mNetworkType.setText(R.string.incall_wifi_nw);
			mNetworkType.setVisibility(View.VISIBLE);
			break;
		case NUMBER_NOT_RECOGNISED:
			mElapsedTime.setText(R.string.call_number_not_recognised);
			break;
		case BUSY:
			mElapsedTime.setText(R.string.call_busy);
			break;
		default:
			break;
		}
	}

	/**
	 * Hook for subclasses; returning false here turns off every conference-only path.
	 */
	protected boolean checkForInConference(String mPhone) {
		return false;
	}

	protected static enum CallStatus {
		WIFI_CALL, MOBILE_DATA_CALL, NUMBER_NOT_RECOGNISED, BUSY
	}

	/**
	 * The show and hide keypad buttons flip between the two pages. Add-contact hands only the
	 * number to ContactHandler.
	 */
	public void onClick(View v) {
		if (v == mNumpadClose) {
			mFlipper.showPrevious();
		} else if (v == mNumpadShow) {
			mFlipper.showNext();
		} else if (v == mHangup) {
			mHangup.onClick(v);
		} else if (v == mAddContactButton) {
			ContactHandler.invoke(IncallActivity.this,
					null, null,
					mPhone);
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here keeps its thread from posting updates to views of a destroyed
		// activity.
		unregisterReceiver(mStateChangedReceiver);
		stopBackgroundTimer();
		super.onDestroy();
	}

	/**
	 * Restores the audio mode saved before playback, then stops and releases the player. Setting
	 * the field to null makes later calls no-ops. Exceptions are swallowed so teardown always
	 * continues, for example when stop() is called on a player in the wrong state.
	 */
	private void stopTones() {
		try {
			if (mToneMediaPlayer != null) {
				mAudioManager.setMode(mOriginalAudioMode);
				Log.d("BTVoiceApps", "*** STOPPING MEDIA PLAYER");
				mToneMediaPlayer.stop();
				Log.d("BTVoiceApps", "***RELEASING MEDIA PLAYER");
				mToneMediaPlayer.release();
				mToneMediaPlayer = null;
			}
		} catch (Throwable t) {
			// Consume all exceptions in this block
		}
	}

	private void stopBackgroundItems() {
		stopBackgroundTimer();
		stopTones();
	}

	/**
	 * Synchronized, and guarded by mSummaryAlreadyShown, because handleEndCall and a CallEnd
	 * broadcast can both call it. The result is set before the summary view is shown. Back is
	 * ignored for 1500 ms, and then setEndCallState runs on the UI thread.
	 */
	protected synchronized void showSummaryAndFinish() {
		if (!mSummaryAlreadyShown) {
			Log.d("BTVoiceApps", "*** Showing summary and finishing");
			stopBackgroundItems();
			setResult(mEndCallState);
			updateSummaryView();

			Log.d("BTVoiceApps", "*** About to execute wait loop");
			mCallFinished = true;
			mSuppressBackButton = true;
			new Thread() {
				@Override
				public void run() {
					Log.d("BTVoiceApps", "*** Pausing for effect. "
							+ System.currentTimeMillis());
					SystemClock.sleep(PAUSE_AFTER_CALL_END_MS);
					Log.d("BTVoiceApps", "*** Wait loop completing.");
					mSuppressBackButton = false; // reset flag
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("BTVoiceApps",
									"*** Post Handle Call about to be called: "
											+ System.currentTimeMillis());
							setEndCallState(mEndCallState);
						}
					});
				}
			}.start();
			mSummaryAlreadyShown = true;
		}
	}

	/**
	 * Hides the call controls, dims the end-call button to an alpha of 50 out of 255, and returns
	 * the flipper to its first page if the keypad is showing. It then copies the timer text into
	 * the final-duration field.
	 */
	protected void updateSummaryView() {
		findViewById(R.id.incall_button_panel).setVisibility(View.GONE);
		mEndCallButton.getBackground().setAlpha(50);
		mEndCallButton.setEnabled(false);
		findViewById(R.id.end_call_text).setVisibility(View.VISIBLE);
		if (mFlipper.getCurrentView().getId() == R.id.incall_dialer_view) {
			// make sure we are on settings view before displaying summary
			// information
			mFlipper.setDisplayedChild(0);
		}
		IncallTimer timerWidget = (IncallTimer) findViewById(R.id.incallElapsedTime);
		TextView finalDuration = (TextView) findViewById(R.id.incall_final_duration);
		String finalDurationText = timerWidget.getText().toString();
		// only copy the text if it starts with a digit
		if (finalDurationText.matches("^[0-9].*")) {
			finalDuration.setText(finalDurationText);
		} else {
			finalDuration.setText("");
		}
	}

	/**
	 * The tone path, the summary path and a tap on the finished screen all end here, and only the
	 * first of them reaches postHandleCall.
	 */
	private void setEndCallState(int endCode) {
		if (!mNotified) {
			mNotified = true;
			postHandleCall(endCode);
		}
	}

	/**
	 * By default this finishes the activity; subclasses receive the result code and can do more.
	 */
	protected void postHandleCall(int activityResultCode) {
		finish();
	}

	/**
	 * Clears mCallFinished, holds the wake lock and starts the proximity sensor. It then repeats
	 * the recents-relaunch check, this time only clearing the extras and marking the call
	 * finished, so onPause will not record a call as active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.mCallFinished = false;
		mWakeLock.acquire();
		startProximitySensor();

		final Intent intent = getIntent();
		if (intent != null) {
			final int flags = intent.getFlags();

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean preExistingAcive = settings.getBoolean(
					"pref_call_active", false);

			if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
					&& !preExistingAcive) {

				Bundle extras = intent.getExtras();
				if (extras != null) {
					Log.d("BTVoiceApps", "Intent Launched from Recents. " + "Extras to be cleared: "
							+ extras.keySet());
					
					extras.clear();

					Log.d("BTVoiceApps", "Intent Launched from Recents. " + "Extras NOW: "
							+ extras.keySet());
					this.mCallFinished = true;
				}
			}
		}
	}

	/**
	 * Only the first call creates the timer, so repeated StreamsRunning states never stack timers.
	 * It ticks every 1000 ms from the start. The elapsed text is the raw integer from getDuration,
	 * so a duration of 75 shows as "75".
	 */
	private void startTimer() {
		Log.d("BTVoiceApps", "Starting in-call timer");
		if (mTimer == null) {
			mDuration = 0;

			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					final LinphoneCall call = LinphoneFacade.getLc()
							.getCurrentCall();
					if (call != null) {
						mDuration = call.getDuration();
						// Quality is tested only while the bar is hidden, so a poor reading does
						// not restart the bar while it is already showing.
						if (mPoorQualityBar.getVisibility() == View.GONE
								&& isCallQualityPoor(call)) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mElapsedTime
											.setText(String.valueOf(mDuration));
									showPoorCallQualityBar();
								}
							});

						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mElapsedTime
											.setText(String.valueOf(mDuration));
								}
							});
						}
					}
				}
			};
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(task, 0, 1000);
		}
	}

	/**
	 * While the call is not finished, pref_call_active is set to true so a later launch from the
	 * recents list is treated as a live call; handleEndCall sets it back to false. Stopping the
	 * proximity sensor also makes the screen visible again.
	 */
	@Override
	protected void onPause() {
		if (!mCallFinished) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("pref_call_active", true);
			editor.commit();
		}
		super.onPause();
		stopProximitySensor();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		if (isFinishing()) {
			stopTones();
		}
	}

	/**
	 * Setting the field to null after cancelling lets startTimer create a new timer later.
	 */
	private void stopBackgroundTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Ignored during the summary pause. Outside a conference, the home screen is opened first; the
	 * default back handling then finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		if (!mSuppressBackButton) {
			if (!mInConference) {
				Intent startMain = new Intent()
						.setAction(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_HOME);
				startActivity(startMain);				
			} 
			super.onBackPressed();
		}
	}

	/**
	 * mEndCallButtonClicked is set before termination, so the later "Call terminated" broadcast
	 * leads to the summary and not the lost-media tone. Both end buttons are disabled to stop
	 * repeat presses. Termination runs off the UI thread, and any failure, such as there being no
	 * current call, is only logged. The summary is shown at once; its guard absorbs the CallEnd
	 * broadcast that arrives later.
	 */
	private void handleEndCall() {
		Log.d("BTVoiceApps", "*** ENDING DUE TO BUTTON PRESS " + System.currentTimeMillis());

		UnregistrationService.scheduleDeregistration(this);
		mEndCallButtonClicked = true;
		mEndCallButton.setEnabled(false);
		mEndCallButtonOnFlip.setEnabled(false);

		new Thread() {
			@Override
			public void run() {
				Log.d("BTVoiceApps", "*** HandleEndCall.background() " + System.currentTimeMillis());

				try {
					LinphoneCore lc = LinphoneFacade.getLc();
					// reset audio routing before terminating the call
					LinphoneManager.getInstance().routeAudioToReceiver();
					lc.terminateCall(lc.getCurrentCall());
				} catch (Exception e) {
					Log.e("BTVoiceApps", "Could not end call.", e);
				}
				Log.d("BTVoiceApps", "*** Completing linphone terminate " + System.currentTimeMillis());

			}
		}.start();

		// Records that no call is active, so a relaunch from the recents list is not treated as a
		// live call.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_call_active", false);
		editor.commit();

		showSummaryAndFinish();
	}

	/**
	 * Stores the average quality as a side effect. The current quality decides the result: 3.5 is
	 * poor, while 4.0 and 0 are not.
	 */
	private boolean isCallQualityPoor(LinphoneCall call) {
		this.mLastAverageCallQuality = call.getAverageQuality();
		final float quality = call.getCurrentQuality();
		return quality > 0 && quality < POOR_CALL_QUALITY_THRESHOLD;
	}

	/**
	 * Shows the bar on the UI thread, waits CALL_QUALITY_DISPLAY_TIME on a background thread, then
	 * hides it on the UI thread.
	 */
	protected void showPoorCallQualityBar() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				mPoorQualityBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				SystemClock.sleep(CALL_QUALITY_DISPLAY_TIME);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mPoorQualityBar.setVisibility(View.GONE);
			}
		}.execute();

	}

	/**
	 * Synchronized with stopProximitySensor because they share the static listener. The listener
	 * field is set even when the device has no proximity sensor, but it is only registered when at
	 * least one exists, and then only on the first sensor in the list.
	 */
	private synchronized void startProximitySensor() {
		if (mSensorEventListener != null) {
			Log.d("BTVoiceApps", "Proximity sensor already active");
			return;
		}
		List<Sensor> lSensorList = mSensorManager
				.getSensorList(Sensor.TYPE_PROXIMITY);

		mSensorEventListener = new SensorEventListener() {
			private boolean isAccurate = true;

			@Override
			public void onSensorChanged(SensorEvent event) {
				Log.d("BTVoiceApps", "**** Sensor changed event");
				// Events with a zero timestamp are ignored. While accuracy is reported low, the
				// screen is kept visible whatever the sensor reads.
				if (event.timestamp != 0) {
					if (isAccurate) {
						hideScreen(LinphoneManager.isProximitySensorNearby(event));
					} else {
						hideScreen(false);
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				isAccurate = (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW);
			}
		};
		if (lSensorList.size() > 0) {
			mSensorManager.registerListener(mSensorEventListener,
					lSensorList.get(0), SensorManager.SENSOR_DELAY_UI);
			Log.d("BTVoiceApps", "*** Proximity sensor detected, registering");
		}
	}

	/**
	 * Unregisters and clears the listener so the next onResume can register again, and always
	 * makes the screen visible.
	 */
	private synchronized void stopProximitySensor() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
			mSensorEventListener = null;
		}
		hideScreen(false);
	}

	/**
	 * Near: the window goes fullscreen, brightness drops to 0.01, and the main frame is hidden.
	 * Far: -1.0 returns brightness to the system setting. Changes only take effect once the
	 * attributes are written back with setAttributes.
	 */
	void hideScreen(final boolean isHidden) {
		Log.d("BTVoiceApps", "*** Hiding screen: " + isHidden);
		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
		if (isHidden) {
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			lAttrs.screenBrightness = 0.01F;
			mMainFrame.setVisibility(View.INVISIBLE);
		} else {
			lAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			lAttrs.screenBrightness = -1.0F;
			mMainFrame.setVisibility(View.VISIBLE);
		}
		getWindow().setAttributes(lAttrs);
	}

	protected int getTonePlayDuration() {
		return TONE_PLAY_DURATION_DEFAULT_MILLIS;
	}
	
	/**
	 * null and empty strings are returned unchanged; "mobile" becomes "Mobile" and "x" becomes
	 * "X".
	 */
	public String capitaliseFirstCharacter(String target) {
		if (target == null || target.length() == 0) {
			return target;
		}
		return Character.toUpperCase(target.charAt(0))
				+ (target.length() > 1 ? target.substring(1) : "");
	}

	/**
	 * Speaker on routes audio to the speaker and enables the core's speaker. Speaker off routes
	 * audio to the receiver.
	 */
	private void toggleSpeaker() {
		if (mIsSpeakerEnabled) {
			Log.d("BTVoiceApps", "Routing audio to speaker");
			LinphoneManager.getInstance().routeAudioToSpeaker();
			LinphoneManager.getLc().enableSpeaker(true);
		} else {
			Log.d("BTVoiceApps", "Routing audio to receiver");
			LinphoneManager.getInstance().routeAudioToReceiver();
			boolean routeToBT = getResources().getBoolean(
					R.bool.route_audio_to_bluetooth_if_available);
			if (!routeToBT) {
				// if bluetooth is not enabled, need to make sure we disable the speaker phone
				Log.d("BTVoiceApps", "Disabling speaker.");
				LinphoneManager.getLc().enableSpeaker(false);				
			}
		}
	}

	/**
	 * Hook called after a Connected state is seen, once mCallConnected is already true; it does
	 * nothing here.
	 */
	protected void handleCallConnected() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to LinphoneFacade first; a true return means the key was consumed there.
		if (LinphoneFacade.onKeyVolumeAdjust(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
