/*
 * Shows the in-call conference control screen. It fills in the conference number and contact from
 * the launching intent, greys out chairperson-only keys for other callers, and on each resume
 * binds every key to its DTMF string from the platform's bridge controls. An end-call button
 * announces the click on a local broadcast and then hangs up the current call on a background
 * thread, while a close button just finishes. A receiver registered in onCreate and unregistered
 * in onDestroy watches SIP state broadcasts and closes the screen once no call is left.
 */
package com.bt.voiceapps.ova.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.BridgeControls;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.ova.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class ConferenceControlActivity extends Activity  {


	/*	Conference parameter	*/
	public static final String EXTRA_NUMBER = "com.bt.voiceapps.ova.view.CONFERENCE_CONTROL_NUMBER";
	public static final String EXTRA_CONTACT = "com.bt.voiceapps.ova.view.CONFERENCE_CONTROL_CONTACT";
	/**
	 * Boolean extra; when it is absent or false, keys confBut3 to confBut9 are disabled.
	 */
	public static final String EXTRA_CHAIRPERSON = "com.bt.voiceapps.ova.view.CONFERENCE_CONTROL_CHAIRPERSON";
	private BroadcastReceiver mCallStateChangedReceiver;
	/**
	 * Action of the local broadcast sent before an end-call attempt; other components can listen
	 * for it through LocalBroadcastManager.
	 */
	public static final String INTENT_FILTER_END_CALL_BTN_CLICKED = "intent_filter_end_call_btn_clicked";
	
	/**
	 * Maps each bridge control type to the button id that shows it; loadConferenceControls passes
	 * the same pairings explicitly.
	 */
	private static Map<BridgeControls.ControlType, Integer> KEY_MAPS;
	
	/**
	 * Keys disabled for callers who are not the chairperson; confBut1 and confBut2 stay usable by
	 * everyone.
	 */
	private List<Integer> mChairpersonOnlyControls = Arrays.asList(
			R.id.confBut3,
			R.id.confBut4,
			R.id.confBut5,
			R.id.confBut6,
			R.id.confBut7,
			R.id.confBut8,
			R.id.confBut9
	);

	static {
		KEY_MAPS = new HashMap<BridgeControls.ControlType, Integer>();
		KEY_MAPS.put(BridgeControls.ControlType.MUTE_ME, R.id.confBut1);
		KEY_MAPS.put(BridgeControls.ControlType.AUTOMATIC_VOLUME, R.id.confBut2);
		KEY_MAPS.put(BridgeControls.ControlType.ROLL_CALL, R.id.confBut3);
		KEY_MAPS.put(BridgeControls.ControlType.PARTICIPANT_COUNT, R.id.confBut4);
		KEY_MAPS.put(BridgeControls.ControlType.MUTE_PARTICIPANTS, R.id.confBut5);
		KEY_MAPS.put(BridgeControls.ControlType.RECORD_CONFERENCE, R.id.confBut6);
		KEY_MAPS.put(BridgeControls.ControlType.LOCK_CONFERENCE, R.id.confBut7);
		KEY_MAPS.put(BridgeControls.ControlType.STOP_ANNOUNCEMENT, R.id.confBut8);
		KEY_MAPS.put(BridgeControls.ControlType.END_CONFERENCE, R.id.confBut9);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, otherwise Android throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conference_control);
		
		// Each label is overwritten only when its extra is present, so a missing extra leaves the
		// layout's own text.
		if(getIntent().getExtras().containsKey(EXTRA_NUMBER)){
			TextView number = (TextView)this.findViewById(R.id.conferenceNumber);
			number.setText(getIntent().getExtras().getString(EXTRA_NUMBER));
		}

		if(getIntent().getExtras().containsKey(EXTRA_CONTACT)){
			TextView number = (TextView)this.findViewById(R.id.ContactText);
			number.setText(getIntent().getExtras().getString(EXTRA_CONTACT));
		}
		 
		// Only the next call is conditional; despite the indentation, the listener and receiver
		// setup below runs for every caller.
		if (getIntent().getExtras().getBoolean(EXTRA_CHAIRPERSON, false) == false)
			disableButtons(mChairpersonOnlyControls);
	
			ImageButton endCall = (ImageButton)this.findViewById(R.id.conf_endcall);
			endCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
						// The local broadcast goes out on the UI thread before the hang-up is
						// attempted, so listeners hear of the click whether or not termination
						// succeeds.
						sendEndCallBtnClickedEvent();
					
					// Audio routing and termination run off the UI thread; finish() comes after
					// the try/catch, so the screen closes even if the call could not be ended.
					new Thread() {
						@Override
						public void run() {
							try {
								LinphoneCore lc = LinphoneFacade.getLc();
								LinphoneManager.getInstance().routeAudioToReceiver();
								lc.terminateCall(lc.getCurrentCall());
							}
							catch (Exception e) {
								Log.e("BTVoiceApps", "Could not end call.", e);
							}
							finish();
						}
					}.start();
				}
			});

			ImageButton close = (ImageButton)this.findViewById(R.id.conf_close);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			// Closes the screen once the last call has ended
			mCallStateChangedReceiver = new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Both extras may be absent; only the one matching the action is read.
					String SipState = intent.getStringExtra("com.bt.zalbera.sip.STATE");
					String message = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");

					// A broadcast with the SIP_STATE_CHANGE action matches neither branch and is
					// ignored.
					if (action.equals("com.bt.zalbera.state_change.CALL"))
						processCurrentCallState( LinphoneCall.State.fromString(SipState) );
					else if (action.equals("com.bt.zalbera.state_change.DISPLAY_STATUS")) {
						// A display status of exactly "Call ended" is treated as a call-end state.
						if(message.equals("Call ended"))
							processCurrentCallState( LinphoneCall.State.CallEnd);
					}
				}

				// Closes the screen only when the ended call was the last one: a missing core or
				// an empty call list both count as none left, while a second active call keeps the
				// screen open.
				private void processCurrentCallState(LinphoneCall.State SipState) {
					if (SipState == LinphoneCall.State.CallEnd) {
						LinphoneCore lc = LinphoneFacade.getLc();
						LinphoneCall[] calls = (lc != null) ? lc.getCalls() : null;
						if ((calls == null) || (calls.length == 0)) {
							finish();
						}
					}
				}
			}; 
			
			IntentFilter filter = new IntentFilter("com.bt.zalbera.SIP_STATE_CHANGE");
			filter.addAction("com.bt.zalbera.state_change.CALL");
			filter.addAction("com.bt.zalbera.state_change.DISPLAY_STATUS");
			VoiceApplication.registerAppReceiver(this, mCallStateChangedReceiver, filter);
		}
	
/**
 * Each id is cast to a ToggleButton, so every id in the list must name one in the layout.
 */
protected void disableButtons(List<Integer> buttonList) {
	for (int id : buttonList) {
		ToggleButton key = (ToggleButton) findViewById(id);
		disableButton(key);
	}
}

	private void disableButton(ToggleButton but){
		Drawable disabledBg = but.getBackground();
		// Alpha 153 of 255 leaves the background at 60% opacity, which marks the key as disabled.
		disabledBg.setAlpha(153);
		but.setBackgroundDrawable(disabledBg);
		but.setEnabled(false);
	}
	
	/**
	 * Nothing changes when the platform has no bridge controls, so the keys keep their layout tag
	 * as their DTMF code.
	 */
	private void loadConferenceControls() {
		
		VoiceApplication app = (VoiceApplication) getApplicationContext();
		ConferenceControls confControls = app.getPlatform().getBridgeControls();
		
		if (confControls != null) {
			SetConferenceButtonDetails(BridgeControls.ControlType.MUTE_ME, R.id.confBut1, confControls.muteMe);
			SetConferenceButtonDetails(BridgeControls.ControlType.AUTOMATIC_VOLUME, R.id.confBut2,	confControls.automaticVolume);
			SetConferenceButtonDetails(BridgeControls.ControlType.ROLL_CALL, R.id.confBut3, confControls.rollCall);			
			SetConferenceButtonDetails(BridgeControls.ControlType.PARTICIPANT_COUNT, R.id.confBut4, confControls.participantCount);		
			SetConferenceButtonDetails(BridgeControls.ControlType.MUTE_PARTICIPANTS, R.id.confBut5, confControls.muteParticipants);
			SetConferenceButtonDetails(BridgeControls.ControlType.RECORD_CONFERENCE, R.id.confBut6, confControls.recordConference);			
			SetConferenceButtonDetails(BridgeControls.ControlType.LOCK_CONFERENCE, R.id.confBut7, confControls.lockConference);
			SetConferenceButtonDetails(BridgeControls.ControlType.STOP_ANNOUNCEMENT, R.id.confBut8, confControls.stopAnnouncement);
			SetConferenceButtonDetails(BridgeControls.ControlType.END_CONFERENCE, R.id.confBut9, confControls.endConference);
		}
	}

/**
 * The view must be a ConferenceKey. An empty control value still replaces the key's DTMF code, and
 * the key is then greyed out.
 */
private void SetConferenceButtonDetails(BridgeControls.ControlType controlType, int buttonId, String controlValue) {
	ConferenceKey conf = (ConferenceKey)this.findViewById(buttonId);
	conf.setDtmf(controlValue);
	conf.setControlType(controlType);
	if(controlValue.equals(""))
		disableButton(conf);
}
	
	@Override
	protected void onResume() {
		super.onResume();
		//loading the user's conference controls on launch of the activity
		loadConferenceControls();
		
		// Re-reads the microphone state on every resume so that the mute key's checked state
		// follows the facade rather than the last toggle.
		ToggleButton muteBtn = (ToggleButton)this.findViewById(R.id.confBut1);
		muteBtn.setChecked(LinphoneFacade.isMicMuted());

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mCallStateChangedReceiver);
		super.onDestroy();
	}
	
	/**
	 * The intent carries no extras; only its action identifies the event.
	 */
	private void sendEndCallBtnClickedEvent()
	{
	  Intent localIntent = new Intent(INTENT_FILTER_END_CALL_BTN_CLICKED);
	  LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
