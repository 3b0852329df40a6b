/*
 * Collects device identifiers (Android ID, SIM serial, Wi-Fi MAC, OS release, app version name)
 * and stores them as string preferences, and later rebuilds a DeviceInfo from those preferences.
 * storeToPreferences must have run first for makeFromPreferences to return anything other than
 * empty strings.
 */
package com.bt.voiceapps.ova.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bt.voiceapps.core.common.model.DeviceInfo;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;

public class DeviceIdUtil {

	public static final String PREF_OVA3_DEVICEID = "ova3_deviceid";
	public static final String PREF_OVA3_SIM = "ova3_sim";
	public static final String PREF_OVA3_MAC = "ova3_mac";
	public static final String PREF_OVA3_OS = "ova3_os";
	public static final String PREF_OVA3_APP_VERSION = "ova3_app";
	

	
	public static String getMac(Context context)
	{
		 WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	     WifiInfo wifiInf = wifiMan.getConnectionInfo();
	     // Null when WifiManager reports no connection info; otherwise whatever the platform
	     // returns for the MAC.
	     String macAddress = (wifiInf!=null) ? wifiInf.getMacAddress() : null;
	     return macAddress; 
	}
	
	public static String getSim(Context context)
	{

        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs the phone-state permission and returns null when no SIM serial is available.
        String id = telMgr.getSimSerialNumber();				
		
		return id;
	}
	

	
	
	/**
	 * Returns the device's Android ID.
	 * @param ctx Context used to access contentresolver.
	 */
	public static String getAndroidId(final Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), 
			    Settings.Secure.ANDROID_ID);
	}
	
	
	//store to preferences
	public static void storeToPreferences(Context ctx){

		// Each value is read fresh and overwrites the stored one; the app version comes from the
		// version_name string resource rather than from package info.
		Preferences.setStringPreference(ctx, PREF_OVA3_DEVICEID, getAndroidId(ctx));
		Preferences.setStringPreference(ctx, PREF_OVA3_SIM, getSim(ctx));
		Preferences.setStringPreference(ctx, PREF_OVA3_MAC, getMac( ctx));
		Preferences.setStringPreference(ctx, PREF_OVA3_OS, Build.VERSION.RELEASE);
		Preferences.setStringPreference(ctx,PREF_OVA3_APP_VERSION, ctx.getString(R.string.version_name) );

		
	}

	/**
	 * Missing preferences come back as empty strings, not null.
	 */
	public static DeviceInfo makeFromPreferences(Context ctx) {
		DeviceInfo dI = new DeviceInfo();
		dI.setDeviceId(Preferences.getStringPreference(ctx,PREF_OVA3_DEVICEID, ""));
		dI.setOs(Preferences.getStringPreference(ctx, PREF_OVA3_OS, ""));
		dI.setMacAddress(Preferences.getStringPreference(ctx, PREF_OVA3_MAC, ""));
		dI.setSim(Preferences.getStringPreference(ctx, PREF_OVA3_SIM, "") );
		dI.setAppVersion( Preferences.getStringPreference(ctx, PREF_OVA3_APP_VERSION, "") );


		
		return dI;
			
	}


	
}
