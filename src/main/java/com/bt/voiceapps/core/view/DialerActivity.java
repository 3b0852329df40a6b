/*
 * Runs the dial pad screen: it keeps the call, erase and add-contact buttons in step with the
 * typed number, places outbound calls, and reacts to SIP engine broadcasts. Typing drives
 * afterTextChanged, which toggles the buttons and looks up a matching contact. A receiver
 * registered in onCreate routes call, registration, global and display broadcasts to handler
 * methods, which subclasses can extend through the protected hooks. The typed number and cursor
 * position survive pauses through preferences, but only while mSaveAddressState is set; starting a
 * call clears that flag until the field is wiped two seconds after a successful call.
 */
package com.bt.voiceapps.core.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.User;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.handlers.ContactHandler;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.linphone.SoftVolumeController;
import com.bt.voiceapps.core.utils.KeyboardUtil;
import com.bt.voiceapps.core.utils.OmnitureTags;
import com.bt.voiceapps.core.utils.OmnitureUtils;

import org.linphone.LinphoneManager;
import org.linphone.SoftVolumeActivity;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;
import org.linphone.ui.EraseButton;

/**
 * Dialer screen: address field, numpad, call and add-contact buttons.
 * Listens for SIP state change broadcasts to keep the call controls up to date.
 */
public class DialerActivity
extends SoftVolumeActivity 
implements LinphoneManager.NewOutgoingCallUiListener, TextWatcher {
	
	protected AddressText mAddress;
	private ImageButton mCall;
	private ImageButton mAddContact;
	private EraseButton mEraseButton;
	private TextView mContactText;
	private LocalAndroidContact mLocalContact;
	private boolean mWaitingForRegistration;
	private static final int INCOMING_CALL_DIALOG_ID = 1;
	private static final int CALL_FAILED_NOT_AVAILABLE_DIALOG = 5;
	private static final int CALL_FAILED_NOT_RECOGNISED_DIALOG = 6;
	private static final int MAX_RETRY_ATTEMPTS = 3;
	/**
	 * Static, so the cursor position outlives this activity instance and is reused by a recreated
	 * one; -1 means put the cursor at the end of the text.
	 */
	private static int mDialerSelection=-1;
	private static final String CURRENT_ADDRESS="org.linphone.current-address";
	private static final String CURRENT_DISPLAYNAME="org.linphone.current-displayname";
	/**
	 * Request code matched in onActivityResult to clear the field on return from the in-call
	 * screen.
	 */
	private static int INCALL_ACTIVITY = 100001;
	private BroadcastReceiver mStateChangedReceiver;
	/**
	 * Counts automatic call retries after registration succeeds; reset to 0 when a call connects
	 * or ends, but not on a call error.
	 */
	private int mRetryAttempts;
	/**
	 * When false, onPause stores null for the saved address and name, and onResume skips restoring
	 * them.
	 */
	private boolean mSaveAddressState;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialer);
	
		mAddress = (AddressText) findViewById(R.id.SipUri);
		Typeface newBTFontBold = Typeface.createFromAsset(this.getAssets(), "NewBTBd.ttf");
		mAddress.setTypeface(newBTFontBold);
		mAddress.addTextChangedListener(this);

		// Register the AddressText view so it can listen for and display context menus.
		registerForContextMenu(mAddress);
		
		/**
		 * Tapping the address field hides the keyboard, keeps the cursor visible
		 * and remembers the cursor position.
		 */
		mAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close the keyboard
				KeyboardUtil.hideKeyboard(DialerActivity.this, mAddress);
					
				// set the cursor position and make it visible after keyboard hides
				mAddress.setCursorVisible(true);    // turn on cursor
				// Stored in the static field so onPause and onResume can put the cursor back at
				// the tapped position.
				mDialerSelection = getCursorPosition();
			}
	    });
		
		mAddContact = (ImageButton) findViewById(R.id.AddContact);
		mAddContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleAddContact();
			}
		});
		mAddContact.setEnabled(false);
		// The int setAlpha takes 0 to 255, so 100 shows the button dimmed; afterTextChanged
		// switches between 255 and 50.
		mAddContact.setAlpha(100);
		
		/**
		 * TextView to display contact name below the address field. This is
		 * updated from the AddressText listener to be in lock step with the
		 * address field.
		 */
		mContactText = (TextView)findViewById(R.id.ContactText);		
		Typeface newBTFont = Typeface.createFromAsset(this.getAssets(), "NewBT.ttf");
		mContactText.setTypeface(newBTFont);
		mEraseButton = (EraseButton) findViewById(R.id.Erase);
		mEraseButton.setAddressView(mAddress);

		AddressAware numpad = (AddressAware) findViewById(R.id.Dialer);
		if (numpad != null) {
			numpad.setAddressWidget(mAddress);
		}
		
		Log.d("BTVoiceApps", "------Creating DialerActivityWrapper");
					
		mCall = (ImageButton) findViewById(R.id.Call);
		mCall.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ){
					handleCallButtonClicked();
			}
		});
		// Starts disabled because the field is empty; afterTextChanged enables it once text is
		// present.
		mCall.setEnabled(false);

		
		IntentFilter filter = new IntentFilter("com.bt.zalbera.SIP_STATE_CHANGE");
		filter.addAction("com.bt.zalbera.state_change.GLOBAL");
		filter.addAction("com.bt.zalbera.state_change.REGISTRATION");
		filter.addAction("com.bt.zalbera.state_change.CALL");
		filter.addAction("com.bt.zalbera.state_change.DISPLAY_STATUS");
		filter.addAction("com.bt.zalbera.state_change.ENGINE_ERROR");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		
		mStateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent ){
				try {
					final String action = intent.getAction();
					String state = intent.getStringExtra("com.bt.zalbera.sip.STATE");
					String msg = intent.getStringExtra("com.bt.zalbera.sip.MESSAGE");
					Log.d("BTVoiceApps", "*** STATE CHANGED RECEIVED IN DIALER! " + "ACTION="+action+", state="+state+", msg="+ msg);
					
					LinphoneCore lc = LinphoneFacade.getLc();
					// Without a core there is no current call to report, so the whole broadcast is
					// dropped, including the subclass hook.
					if (lc==null) {
						Log.w("BTVoiceApps", "Ignoring state change notice because core is not available.");
						return;
					}

					if (action.equals("com.bt.zalbera.state_change.CALL")) {
						
						// The call object comes from the core's current call, not from the intent;
						// only the state name, message and SIP code come from the broadcast.
						LinphoneCall call = lc.getCurrentCall();
						// Defaults to -1 when the broadcast carries no SIP code.
						int sipcode = intent.getIntExtra("com.bt.zalbera.sip.SIP_CODE", -1);
						onCallStateChanged(call, LinphoneCall.State.fromString(state), msg, sipcode);
					} else if (action.equals("com.bt.zalbera.state_change.DISPLAY_STATUS")) {
						onDisplayStatus(msg);
					} else if (action.equals("com.bt.zalbera.state_change.GLOBAL")) {
						onGlobalStateChangedToOn(msg);
					} else if (action.equals("com.bt.zalbera.state_change.REGISTRATION")) {
						onRegistrationStateChanged(LinphoneCore.RegistrationState.fromValue(state), msg);
					}
					// Runs for every received action, including the SIP state, engine error and
					// connectivity actions that reach no branch above, so subclasses can handle
					// them.
					additionalFilters(intent);
				} catch (Exception e) {
					// Any failure while handling a broadcast is logged and swallowed so that one
					// bad intent cannot crash the receiver.
					Log.w("BTVoiceApps", "Error occurred during noticiation of state change.", e);
				}
			}
		};
		
		TextView callerId = (TextView) findViewById(R.id.my_caller_id);
		VoiceApplication app = (VoiceApplication) getApplication();
		VoicePlatform platform = app.getPlatform();
		User user = platform.getUser();
		String callerIdText;
		// Users with the OVA2 feature see their "callerId" preference, all others the
		// "presentationNumber" preference; either falls back to an empty string.
		if (user.hasFeature(User.Feature.OVA2)) {
			callerIdText = String.format(this.getString(R.string.my_caller_id_format),Preferences.getStringPreference(getApplicationContext(), "callerId", ""));
		} else {
			callerIdText = String.format(this.getString(R.string.my_caller_id_format),Preferences.getStringPreference(getApplicationContext(), "presentationNumber", ""));			
		}
		
		callerId.setText(callerIdText);

		VoiceApplication.registerAppReceiver(this, mStateChangedReceiver, filter);
		
		mSaveAddressState = true;
	}
	
	/**
	 * Hook for subclasses to act on any received broadcast after the built-in dispatch.
	 */
	protected void additionalFilters(Intent intent){
		/** Does nothing in this instance */
	}
		
	@Override
	protected void onPause(){
		super.onPause();
		// Remembers the cursor even when the address itself is not saved.
		mDialerSelection = getCursorPosition();
		String savedAddress = null;
		String savedDisplayName = null;
		// While a call is being placed, null is written instead, so the dialled number is not
		// restored on return.
		if (mSaveAddressState) {
			 savedAddress = mAddress.getText().toString();
			 savedDisplayName = null;
			 if(mAddress.getDisplayedName()!=null){
				 savedDisplayName = mAddress.getDisplayedName().toString();
			 }			
		}
		Preferences.setStringPreference(this, CURRENT_ADDRESS, savedAddress);
		Preferences.setStringPreference(this, CURRENT_DISPLAYNAME, savedDisplayName);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mSaveAddressState) {
			String savedAddress = Preferences.getStringPreference(this, CURRENT_ADDRESS, null);
			if(savedAddress!=null){
				if(mAddress!=null) {
					mAddress.setText(savedAddress);
					// set cursor at the end of the chosen number, either @ selected position or end of saved address
					int prefersel = mDialerSelection;
					// For example, with no remembered position and a restored address of five
					// digits, the cursor is placed at index 5, after the last digit.
					if(mDialerSelection==-1){
						prefersel = mAddress.getText().length();
					}
					mAddress.setSelection(prefersel);	
				}			
			}
			String savedDisplayName = Preferences.getStringPreference(this, CURRENT_DISPLAYNAME, null);
			if(savedDisplayName!=null){
				if(mAddress!=null) mAddress.setDisplayedName(savedDisplayName);
			}			
		}
	}
	
	@Override
	protected void onDestroy(){
		// Undoes the registration made in onCreate so the receiver stops getting broadcasts once
		// the activity is gone.
		if (null != mStateChangedReceiver) {
			unregisterReceiver(mStateChangedReceiver);
		}
		
		super.onDestroy();
	}
	
	/** 
	 * Called when user long-presses on one of the fields of the Activity.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
	{
		Log.d("BTVoiceApps", "DialerActivity - onCreateContextMenu - " + menu.toString());

		if( view.getId() == R.id.SipUri ){
			// Override default context menu for the address field - just remove the Input Methods 
			// option, since this is disabled by default.
			menu.removeItem( android.R.id.switchInputMethod );
		} else {
			// Fall back to Android's default implementation.
			super.onCreateContextMenu( menu, view, menuInfo );
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// If we are returning from the in-call screen then clear the Address field as the call has now been finished
		if (requestCode == INCALL_ACTIVITY && mAddress!=null) {
			// Clearing the text also triggers afterTextChanged, which disables the call, erase and
			// add-contact buttons.
			mAddress.setText("");
		}

	    super.onActivityResult(requestCode, resultCode, data);
	}	

	public void setAddContactEnabledState(boolean state) {
		mAddContact.setEnabled(state);
	}

	public void onDisplayStatus(String message) {
	}

	@Override
	public void onAlreadyInCall() {
	}

	@Override
	public void onCannotGetCallParameters() {
	}

	@Override
	public void onWrongDestinationAddress() {
	}

	/**
	 * Only Connected, Error and CallEnd are acted on; Error leaves the retry counter as it is,
	 * while the other two reset it.
	 */
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message, int sipcode) {
		
		Log.d("BTVoiceApps", "*** Dialer.CallState.sipCode = " + sipcode);
		
		if (state == LinphoneCall.State.Connected){
			mRetryAttempts = 0;
		} else if (state == LinphoneCall.State.Error) {
			Log.d("BTVoiceApps", "MESSAGE - " + message + ", SIPCODE=" + sipcode);
			exitCallMode();
		} else if (state == LinphoneCall.State.CallEnd) {
			mRetryAttempts = 0;
			exitCallMode();
		}
	}
	
	@Override
	protected Dialog onCreateDialog( int id ){
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title;
		String message;
		
		// Only ids 5 and 6 build a dialog; any other id returns null.
		switch(id){
			case CALL_FAILED_NOT_AVAILABLE_DIALOG:
				title = getString( R.string.call_failed_title );
				message = getString( R.string.call_failed_number_not_available );
				dialog = builder
						.setTitle( title )
						.setMessage( message )
			    		.setIcon( android.R.drawable.ic_dialog_alert) 
			    		.setPositiveButton( R.string.btn_ok, new DialogInterface.OnClickListener(){
			    			@Override
			    			public void onClick( DialogInterface dialog, int whichButton ){
			    				// Dismissing rather than removing keeps the built dialog for the
			    				// next showDialog with the same id.
			    				dismissDialog( CALL_FAILED_NOT_AVAILABLE_DIALOG );
			    			}
			    		}).create();
				break;
			case CALL_FAILED_NOT_RECOGNISED_DIALOG:
				title = getString( R.string.call_failed_title );
				message = getString( R.string.call_failed_number_not_recognised );
				dialog = builder
						.setTitle( title )
						.setMessage( message )
			    		.setIcon( android.R.drawable.ic_dialog_alert) 
			    		.setPositiveButton( R.string.btn_ok, new DialogInterface.OnClickListener(){
			    			@Override
			    			public void onClick( DialogInterface dialog, int whichButton ){
			    				dismissDialog( CALL_FAILED_NOT_RECOGNISED_DIALOG );
			    			}
			    		}).create();
				break;
		}
		return dialog;

	}

	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state, String message) {

		Log.d("BTVoiceApps", "*** Registration state changed: " + state + ", message=" + message + ", attempt=" + mRetryAttempts);
		
		// With MAX_RETRY_ATTEMPTS at 3, retries happen while the counter is 0, 1 or 2, so at most
		// three automatic calls follow a successful registration.
		if (mWaitingForRegistration && (state == LinphoneCore.RegistrationState.RegistrationOk) && mRetryAttempts < MAX_RETRY_ATTEMPTS) {
			Log.d("BTVoiceApps", "*** Attempting to retry outgoing call");
			// Cleared before calling so that a later registration broadcast does not start another
			// call.
			mWaitingForRegistration = false; //We need to reset this to ensure we don't end up in a loop!
			handleCallButtonClicked();
			mRetryAttempts++;
		}
	}

	public void onGlobalStateChangedToOn(String message) {
		LinphoneCore lc = LinphoneFacade.getLc();
		// Re-enables the call button only when the core reports a call in progress; otherwise the
		// button keeps the state set by the text watcher.
		if(lc!=null && lc.isIncall()){
			mCall.setEnabled(true);
		}
	}

	public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted,
			String authenticationToken) {
		
	}
	
	/**
	 * Opens the add contact screen with the number in the address field.
	 */
	private void handleAddContact() {
		// Passes only the typed text; the two null arguments leave the other contact details
		// unset.
		ContactHandler.invoke( this, null, null, mAddress.getText().toString() );	
	}
	

	@Override
	public void afterTextChanged(Editable addressText) {
		String addressString = addressText.toString();
		if (!addressString.equals("")){
			// Only enable the call button if the Address Editor is not empty
			mCall.setEnabled(true);
			mEraseButton.setEnabled(true);
			mAddContact.setEnabled(true);
			mAddContact.setAlpha(255);
			mLocalContact=null;
			// The typed text is passed through the platform phone number formatter before the
			// contact lookup.
			mLocalContact = ContactManager.getContactByNumberNew(this, PhoneNumberUtils.formatNumber(addressString));
			// When a contact is found, the label reads as name, a hyphen and the lowercased number
			// type, for example a type of "Mobile" shows "name - mobile", and add-contact is
			// dimmed to 50 since the number is already saved.
			if (!mLocalContact.equals(null)) {
				StringBuffer displayText = new StringBuffer();
				displayText.append(mLocalContact.getName() + " - ");
				displayText.append(mLocalContact.getType().toLowerCase());
				mContactText.setText(displayText.toString());
				mAddContact.setEnabled(false);
				mAddContact.setAlpha(50);
			}else {
				mContactText.setText("");
			}
		} else {
			mAddContact.setEnabled(false);
			mAddContact.setAlpha(50);
			mContactText.setText("");
			// Disable the call button if the Address Editor is empty
			// Added additional disable of contacts and Cursor visability
			mAddress.setCursorVisible(false);
			mCall.setEnabled(false);
			mEraseButton.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//Do nothing
	}

	/*
	 * Interceptor to catch the media key event for soft volume control.
	 * In this Dialer Activity these controls should be active.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys handled by the soft volume controller are consumed here; all other keys go
		// to the default handling.
		if (SoftVolumeController.onKeyVolumeSoftAdjust(keyCode, this)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Called when the 'Call' button is clicked.
	 */
	private void handleCallButtonClicked() {
	
		String phone = mAddress.getText().toString();
		
		// Stops onPause from saving the number while the call screen opens; the delayed clear sets
		// it back after a successful call.
		mSaveAddressState = false;
		
		OmnitureUtils.storeState("call-origin", OmnitureTags.CallOrigins.DIALPAD.getValue());

		// A false result only gets extra handling for emergency numbers; other failures are just
		// logged.
		boolean makeCall = CallHandler.makeOutboundCall(this, phone);
		if (!makeCall){
			Log.d("BTVoiceApps", "makeOutboundCall failed");
			if (CallHandler.isEmergencyNumber(this, phone)) {
				handleFailedEmergencyCall(phone);
			}
		} else {
			clearAddressBarAfterShortDelay();
			Log.d("BTVoiceApps", "makeOutboundCall success");
		}
	}
	
	private void clearAddressBarAfterShortDelay() {
		Handler handler = new Handler();
		// After 2000 ms the field is cleared and saving is restored; because the runnable uses the
		// field directly, it runs whether or not the activity is still showing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAddress.setText("");
				mSaveAddressState = true;
			}					
		}, 2000);
	}
	
	/**
	 * Empty here; subclasses supply what happens when an emergency call cannot be placed.
	 */
	protected void handleFailedEmergencyCall(String phone) {
	}

	private void exitCallMode() {
		try {
			// dismissDialog throws if that dialog was never shown, so the throwable is ignored.
			dismissDialog( INCOMING_CALL_DIALOG_ID );
		}
		catch( Throwable exc ) {
			/* do nothing */
		}
		// Integer.MIN_VALUE is the Android value for the default stream, so volume keys stop being
		// tied to the call stream.
		setVolumeControlStream(Integer.MIN_VALUE);
		mCall.setEnabled(false);
	}

	/*
	 * Get the position of the cursor within the address field
	 */
	private int getCursorPosition() {
		// Returns -1 when the field has no selection, which onResume treats as putting the cursor
		// at the end.
		return mAddress.getSelectionEnd();
	}
}
