/*
 * Adds call-route status icons to the shared dialer. The icons show whether direct calls over wifi
 * or mobile data, call-back, the route tied to mIVL, or no option at all is available.
 * updateCallStatus recomputes them in onCreate, onResume and on each SIP registration change,
 * using mIsSipReg, which onResume and the registration callback set first. A TextWatcher swaps the
 * number field's background depending on whether the field is empty. When the bridge-conferencing
 * resource is true, a long press on # dials a conference bridge.
 */
package com.bt.voiceapps.ova.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.view.DialerActivity;
import com.bt.voiceapps.core.view.Digit;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.handlers.OVACallHandlerPreprocessor;
import com.bt.voiceapps.ova.util.DialingRuleFactory;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.view.ova.CallBridgeDialogBuilder;

import org.linphone.core.LinphoneCore;

public class OVADialerActivity extends DialerActivity 
{
	
	/**
	 * Labels from string resources, compared with the stored "pref_call_using" value;
	 * mCallDirectly is also that preference's default.
	 */
	private String mCallDirectly;
	private String mCallBack;
	private String mIVL;
	private String mAskMeEverytime;
	
	private ImageView mCallStatusDirect;
	private ImageView mCallStatusDirect3G;
	private ImageView mCallStatusCallBack;
	private ImageView mCallStatusIVL;
	private ImageView mCallStatusNoCallingOptions;
	private ImageView mCallStatusManualIndicator;

	private BroadcastReceiver mStateChangedReceiver;
	
	private boolean mIsIVLPossible;
	/**
	 * Stays false until onResume or a registration callback sets it, so the first status pass in
	 * onCreate treats SIP as unregistered.
	 */
	private boolean mIsSipReg = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.number_input_bg_globe80));
		
		mCallDirectly = getString(R.string.call_directly);
		mAskMeEverytime = getString(R.string.ask_me_everytime);
		mCallBack = getString(R.string.call_back);
		mIVL = getString(R.string.oma_call);
		
		
		mCallStatusDirect         = (ImageView)findViewById(R.id.callStatusDirect);
		mCallStatusDirect.setImageResource(R.drawable.direct_call_wifi);
		
		mCallStatusDirect3G       = (ImageView)findViewById(R.id.callStatusDirect3G);
		mCallStatusDirect3G.setImageResource(R.drawable.direct_call_mobile_data);
		
		mCallStatusCallBack       = (ImageView)findViewById(R.id.callStatusCallBack);
		mCallStatusCallBack.setImageResource(R.drawable.call_back);
		
		mCallStatusIVL            = (ImageView)findViewById(R.id.callStatusIVL);
		mCallStatusIVL.setImageResource(R.drawable.ivl);
		
		mCallStatusNoCallingOptions     = (ImageView)findViewById(R.id.callStatusNoCallingOptions);
		mCallStatusNoCallingOptions.setImageResource(R.drawable.no_ova);
		
		mCallStatusManualIndicator     = (ImageView)findViewById(R.id.manualMode);
		mCallStatusManualIndicator.setImageResource(R.drawable.manual_mode);
		
		updateCallStatus();
		
		mAddress.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                int length = s.length();
                
                // Runs on every edit, including setText in onResume, so the background always
                // matches whether the field is empty.
                updateWidgets(length);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}

        });
		

		Digit hash = (Digit)findViewById(R.id.DigitHash);
		
		hash.setImageResource(R.drawable.ovanumpadhash);
		
		// The long-press handler is only installed when this resource is true.
		if (getResources().getBoolean(R.bool.enable_bridge_conferencing))
		{
			hash.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override 
				public boolean onLongClick(View arg0)
				{
					VoiceApplication app = (VoiceApplication)getApplication();
					ObjectCursor<Bridge> bridges = app.getPlatform().getBridges();
					// With 0 bridges a dialog is shown, with 1 that bridge is dialled at once, and
					// with more a chooser dials the selected one. The cursor is closed in the
					// first two cases and passed to the builder in the third.
					bridges.moveToFirst();
					
					if ( bridges.getCount() == 0 )
					{
						OVADialogUtil.create7_2_5Dialog(OVADialerActivity.this, null, null);
						bridges.close();
					}
					else if ( bridges.getCount() == 1 )
					{
						CallHandler.makeOutboundCall(OVADialerActivity.this, bridges.getObject().getBridgeNumber());
						bridges.close();
					}
					else
					{
						CallBridgeDialogBuilder builder = new CallBridgeDialogBuilder(OVADialerActivity.this, bridges)
						{
							@Override
							public void dialBridge(Bridge bridge)
							{
								CallHandler.makeOutboundCall(OVADialerActivity.this, bridge.getBridgeNumber());
							}
						};
						
						AlertDialog alert = builder.create();
						alert.show();
					}

					// Returning true consumes the long press so the normal click does not also
					// fire.
					return true;
				}
			});
		}
   }
	
	private void updateCallStatus()
	{
        mIsIVLPossible = DialingRuleFactory.isOMAAvailable(this);

		String callUsingPref = OVAPreferences.getStringPreference(this, "pref_call_using", mCallDirectly);
		boolean use3g = OVAPreferences.getBooleanPreference(this, "pref_sip_3G", false);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		int callingOptions = OVACallHandlerPreprocessor.getCallStatus(this, mIsSipReg, mIsIVLPossible);
		
        // Every icon is hidden first so none from an earlier pass stays visible; the rules below
        // then show the ones that apply.
        mCallStatusNoCallingOptions.setVisibility(View.GONE);
        mCallStatusIVL.setVisibility(View.GONE);
        mCallStatusManualIndicator.setVisibility(View.GONE);
        mCallStatusDirect.setVisibility(View.GONE);
        mCallStatusDirect3G.setVisibility(View.GONE);
        mCallStatusCallBack.setVisibility(View.GONE);

        // Any call-using choice other than the default "call directly" shows the manual-mode icon.
        if ( !callUsingPref.equals(mCallDirectly) )
        {
            mCallStatusManualIndicator.setVisibility(View.VISIBLE);
        }
        
        // The call-back icon needs wifi or mobile connected and a preference other than the mIVL
        // label. mMobile is null-checked because a device may have no mobile network.
        if ((mWifi.isConnected() || (mMobile != null && mMobile.isConnected())) && !callUsingPref.equals(mIVL))
        {
            mCallStatusCallBack.setVisibility(View.VISIBLE);
        }
        
        // bit 1: direct call over wifi, bit 2: direct call over mobile data
        if ( !callUsingPref.equals(mIVL) && !callUsingPref.contains("tel:") ) 
        {
            // Bit 1 wins over bit 2, and bit 2 also needs the 3G preference. Example: options 3
            // shows only the wifi icon, and options 2 with the 3G preference off shows neither.
            if ( (callingOptions & 1) != 0 )
            {
                mCallStatusDirect.setVisibility(View.VISIBLE);
            }
            else if ( (callingOptions & 2) != 0 &&
                       use3g )
            {
                mCallStatusDirect3G.setVisibility(View.VISIBLE);
            }
        }        

        if ( mIsIVLPossible )
        {
            mCallStatusIVL.setVisibility(View.VISIBLE);
        }
        
        // The no-options icon appears only when mIsIVLPossible is false and neither network is
        // connected.
        if ( !mIsIVLPossible && !mWifi.isConnected() && (mMobile == null || !mMobile.isConnected()))
        {
            mCallStatusNoCallingOptions.setVisibility(View.VISIBLE);
        }
        
        Log.d("BTVoiceApps","OVADialerActivity::updateCallStatus callUsingPref=" + callUsingPref + " callingOptions=" + callingOptions); 
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Registration state is read again on resume, since callbacks may have been missed while
		// paused.
		mIsSipReg = RegistrationStateController.isRegistered();
		updateWidgets(mAddress.getText().length());
		updateCallStatus();
		
		// Any "number" extra overwrites the field on every resume.
		if (this.getIntent().getStringExtra("number") != null)
		{
			mAddress.setText(this.getIntent().getStringExtra("number"));
		}
	}
	
	
	@Override
	public void onRegistrationStateChanged(
			LinphoneCore.RegistrationState state, String message)
	{
		// Only RegistrationOk counts as registered; every other state clears the flag.
		mIsSipReg = state == LinphoneCore.RegistrationState.RegistrationOk;
		updateWidgets(mAddress.getText().length());
		updateCallStatus();
	}

	private void updateWidgets(int length)
	{
		// The globe80 background is used for an empty field and globe10 once any digit is entered.
		if (length == 0)
		{
			mAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.number_input_bg_globe80));
		}
		else
		{
			mAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.number_input_bg_globe10));
		}
    }
}
