/*
 * Shows the incoming-call popup over the lock screen, with the caller's contact name and photo,
 * and lets the user accept or decline. When the keyguard is up and the intent does not say to
 * ignore it, the activity relaunches itself through the KEYGUARD_LOCKED action with
 * EXTRA_IGNORE_KEYGUARD_STATUS set to true, then finishes. Accepting starts the in-call screen
 * with the caller details. Declining, or the Home key, terminates the current call. While resumed,
 * a CALL_END broadcast closes the popup.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.linphone.LinphoneFacade;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;

public class IncomingCallActivity extends Activity {
	private String mContactString;
	private ImageButton mHangCallButton;
	/**
	 * Set to true on the relaunch intent, so the second instance skips the keyguard check instead
	 * of relaunching again.
	 */
	public static final String EXTRA_IGNORE_KEYGUARD_STATUS = "com.bt.voiceapps.EXTRA_IGNORE_KEYGUARD_STATUS";
	private Bitmap unknownImage; // shown when the contact has no photo
	
	/**
	 * Finishes on any broadcast it receives. It is registered in onResume for CALL_END only and
	 * unregistered in onPause.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
		// Has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.incoming_call_popup);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		boolean ignoreKeyguardStatus = getIntent().getBooleanExtra(
				EXTRA_IGNORE_KEYGUARD_STATUS, false);

		Log.d("BTVoiceApps", "*** Ignore keyguard status? " + ignoreKeyguardStatus);

		if (!ignoreKeyguardStatus) {
			KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();


			Log.d("BTVoiceApps", "*********** KEYGUARD UP: " + isKeyguardUp);

			if (isKeyguardUp) {
				Intent intent = new Intent(
						"com.bt.voiceapps.core.INCOMING_CALL_KEYGUARD_LOCKED")
						.setPackage(getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(EXTRA_IGNORE_KEYGUARD_STATUS, true);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				startActivity(intent);
				
				finish();
				
				// Return so the closing instance does not go on to read the call or build views.
				return;
			}

		}
		
		
		unknownImage =  BitmapFactory.decodeResource(this.getResources(),
					R.drawable.profile_pic);	
		
		LinphoneAddress la = null;
		try {
			// If there is no current call or its remote address cannot be read, the popup closes
			// instead of showing an empty caller.
			la = LinphoneFacade.getLc().getCurrentCall().getRemoteAddress();
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not obtain incoming call, finishing incall activity.", e);
			finish();
			return;
		}

		String from = LinphoneManager.extractADisplayName(getResources(), la);
		

		ContactManager cm= ContactManager.getInstance();
		LocalAndroidContact localContact=cm.getAndroidContactBasedOnPhoneNumber(this, from);
		mContactString=localContact.getName();
		// Falls back to the display name taken from the SIP address when no contact name is found.
		if (mContactString == null) {
			mContactString = from;
		}

		TextView displayNameView = (TextView) findViewById(R.id.CallerName);
		displayNameView.setText(mContactString);
		ImageView contactPhoto = (ImageView) findViewById(R.id.contact_photo_img);

		byte[] photo = localContact.getPhoto();
		if (photo == null) {
			contactPhoto.setImageBitmap(unknownImage);
		} else {			
			// Scales the photo to 72x72. If resizing returns null, the placeholder image is used.
			Bitmap resizedBitmap= VoiceApplication.getResizedBitmap(photo, 72, 72);
			if(resizedBitmap == null) {
				contactPhoto.setImageBitmap(unknownImage);
			}
			else {
				contactPhoto.setImageBitmap(resizedBitmap);
			}
		}
		
		ImageButton acceptButton = (ImageButton) findViewById(R.id.Accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				acceptCall();
			}
		});

		mHangCallButton = (ImageButton) findViewById(R.id.Decline);
		mHangCallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				terminateCall();
			}
		});
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bt.voiceapps.core.CALL_END");
		VoiceApplication.registerAppReceiver(this, receiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home declines through the Decline button's handler and then finishes. The event is still
		// passed to super.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			mHangCallButton.performClick();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Accepts the pending call, then starts the in-call screen with the contact name, the inbound
	 * flag and the caller's user name. If any step throws, the call is terminated. finally closes
	 * the popup on both paths.
	 */
	private void acceptCall() {
		try {
			LinphoneManager.getInstance().acceptCallIfIncomingPending();
		
			Intent intent = new Intent("com.bt.voiceapps.core.INCALL").setPackage(getPackageName());
			intent.putExtra("com.bt.voiceapps.core.CONTACT_KEY", mContactString);
			intent.putExtra("com.bt.voiceapps.core.INBOUND_CALL", true);
			
			LinphoneCall currentCall=LinphoneFacade.getLc().getCurrentCall();
			LinphoneAddress la = currentCall.getRemoteAddress();    	  
	    	String phone =la.getUserName();
	    	intent.putExtra("com.bt.voiceapps.core.PHONE_TO_CALL", phone);
			
			startActivity(intent);
		} catch (Exception e) {
			LinphoneManager.getInstance().terminateCall();
		} finally {
			finish();
		}
	}

	/**
	 * Terminates the current call and closes the popup.
	 */
	private void terminateCall() {
		LinphoneCall call = LinphoneFacade.getLc().getCurrentCall();
		LinphoneFacade.getLc().terminateCall(call);
		finish();
	}

	@Override
	public void onBackPressed() {
		LinphoneManager.getInstance().stopRinging();
	}

}
