/*
 * Implements one conference key: a toggle that sends its DTMF string through LinphoneFacade when
 * pressed. The code starts as the view's layout tag and is replaced by setDtmf once the activity
 * loads the bridge controls. onTouch decides by button id whether to toggle mute, ask for
 * confirmation first or send directly, and uses a flag so that one press sends only once.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.BridgeControls;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.ova.R;

public class ConferenceKey extends ToggleButton implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
	private CharSequence mDTMFCode;
	private Context mContext;
	/**
	 * Set after a direct send on press, and cleared by any later touch event that reaches the
	 * final else branch, such as the release.
	 */
	private boolean mIsDtmfStarted = false;
	private BridgeControls.ControlType type;
	
	public ConferenceKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
    }

	public ConferenceKey(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise(context);
    }
	
	public void setControlType(BridgeControls.ControlType keyName){
		type= keyName;
	}
	
	private void initialise(Context context) {
        setOnTouchListener(this);
        setOnCheckedChangeListener(this);
        mContext = context;
        // Requires an android:tag on the key in the layout; the tag becomes the default DTMF code.
        mDTMFCode = getTag().toString();
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Mute key: the mic is toggled on press, and the flag is neither checked nor set.
		if ((event.getAction() == MotionEvent.ACTION_DOWN) && (v.getId()==R.id.confBut1)) {
				LinphoneFacade.toggleMicMute();
				
		}
		else if ((event.getAction() == MotionEvent.ACTION_DOWN) && (v.getId()==R.id.confBut9)) {
			// The end-conference key asks first. The button labelled cancel unchecks the key, and
			// the button labelled yes sends the code.
			AlertDialog dialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.bridge_controls_end_conference)
			.setMessage(R.string.end_conference_dialog_message)
			.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							setChecked(false);
						}
					})
					.setNegativeButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LinphoneFacade.sendDtmf(mDTMFCode);
							mIsDtmfStarted = true;
						}
					})
					.create();
			dialog.show();
				
		}		
		else if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsDtmfStarted && (
				(v.getId()==R.id.confBut3)||(v.getId()==R.id.confBut4)||(v.getId()==R.id.confBut6)||(v.getId()==R.id.confBut8))) {
					// These keys are also forced into the checked state after sending.
					LinphoneFacade.sendDtmf(mDTMFCode);
					mIsDtmfStarted=true;
					setChecked(true);
		}
		else if ( (event.getAction() == MotionEvent.ACTION_DOWN) && (!mIsDtmfStarted)) {
				LinphoneFacade.sendDtmf(mDTMFCode);
				mIsDtmfStarted=true;
				} else
				mIsDtmfStarted=false;
				
		// Returning false lets the ToggleButton's own touch handling run, so a tap still toggles
		// its checked state.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		VoiceApplication app = (VoiceApplication) mContext.getApplicationContext();
		app.getPlatform().getBridgeControls();
	}
	
	public void setDtmf(String string) {
		// A null value keeps the current code.
		if (string != null)
			mDTMFCode = string;
	}

}
