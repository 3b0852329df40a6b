/*
 * Shown when a call fails. It needs a reason extra; without one it logs an error and closes.
 * Otherwise it shows a button that places the call to the passed phone number over the mobile
 * network and then closes this screen.
 */
package com.bt.voiceapps.ova.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bt.voiceapps.core.handlers.CallHandler;
import com.bt.voiceapps.core.view.CallFailedActivity;
import com.bt.voiceapps.ova.R;

public class OVACallFailedActivity extends CallFailedActivity 
{
	private View mUnknownLayout;
	private View mCallUsingGSM;
	private String mPhoneNumber;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ova_call_failed);
        
        // The reason is only checked for null; its text is not shown here.
        String reason = getIntent().getStringExtra("com.bt.voiceapps.homeaway.REASON");
        
        if ( reason == null )
        {
        	Log.e("BTVoiceApps", "Could not display Call Failed activity because no reason was given.");
        	// finish does not stop onCreate, but the else branch keeps the views from being set
        	// up.
        	finish();
        }
        else
        {
        	mPhoneNumber = getIntent().getStringExtra("com.bt.voiceapps.homeaway.PHONE_NUMBER");
        	mUnknownLayout = findViewById(R.id.unknown_layout);
        	mCallUsingGSM = findViewById(R.id.call_using_gsm);
        	
    	    mCallUsingGSM.setVisibility(View.VISIBLE);

    	    Button callUsingGSM = (Button) findViewById(R.id.call_failed_call_using_mobile_network);
    	    
    	    callUsingGSM.setOnClickListener(new View.OnClickListener()
    	    {                                                               
    	        public void onClick(View v)
    	        {
    	            CallHandler.makeGSMCall(OVACallFailedActivity.this, mPhoneNumber);
    	            // The screen closes once the mobile-network call has been handed to
    	            // CallHandler.
    	            finish();
    	        }
    	    });
    	    
    	    mUnknownLayout.setVisibility(View.VISIBLE);
        }
    }
}
