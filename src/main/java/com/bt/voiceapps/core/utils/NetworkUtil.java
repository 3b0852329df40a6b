package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bt.voiceapps.core.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This util class is used to standardise access to the network.
 */
public class NetworkUtil {
    /**
     * Only this class defines this name; none of the methods shown here read it.
     */
    public static final String NETWORK_PREFS = "com.bt.voiceapps.homeaway.network_prefs";

    /**
     * The check needs this substring somewhere in the body of a 200 response. An exact match is
     * not required.
     */
    private static String TEST_TEXT = "Success";
    /**
     * 
     * Indicates if any network connection is available.
     * 
     * @param context the context that the request is coming from.
     * @return true if the network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mConnectivityManager = 
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        return ni == null || ni.isConnected() || ni.isAvailable();
    }

    /**
     * 
     * Indicates if wifi is available on this device.
     * 
     * @param context the context that the request is coming from.
     * @return true if wifi is connected or connecting.
     */
    public static boolean isWifiNetworkAvailable(Context context) {
    	boolean available = true;
    	
    	// A stored "wifi_is_available" value replaces the live check completely.
    	// ConnectivityManager is only queried when the key is absent.
    	SharedPreferences settings = context.getSharedPreferences("sh.calaba.prefs", Context.MODE_PRIVATE);
    	if (settings.contains("wifi_is_available")) {
    		available = settings.getBoolean("wifi_is_available", false);
    	} else {
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        // A null NetworkInfo, as on a device without Wi-Fi, counts as unavailable.
	        // "Connecting" counts as available.
	        available = ((wifiInfo != null) ? wifiInfo.isConnectedOrConnecting() : false);
    	}
        
        return available;
    }

    /**
     * Indicates if 3G is available on this device.
     * 
     * @param context the context that the request is coming from.
     * @return true if the mobile network is connected or connecting.
     * 
     */
    public static boolean is3GNetworkAvailable(Context context) {
    	boolean is3g = false;
    	SharedPreferences settings = context.getSharedPreferences("sh.calaba.prefs", Context.MODE_PRIVATE);
    	// Works like the Wi-Fi override. A stored "3g_is_available" value wins over the live
    	// mobile network state.
    	if (settings.contains("3g_is_available")) {
    		is3g = settings.getBoolean("3g_is_available", false);
    	} else {
	        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo mobileInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        // A null NetworkInfo for TYPE_MOBILE, as on a Wi-Fi-only device, gives false.
	        is3g = (mobileInfo != null) ? mobileInfo.isConnectedOrConnecting() : false;
    	}
    	
        return is3g;
    }
    
    /**
     * Method to detect whether the Android device is currently roaming out of the UK.
     */
    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both codes are lowercased, so a resource value of "GB" still matches a network ISO of
        // "gb".
        String ukIsoCode = context.getString(R.string.uk_ISO_code).toLowerCase();
        String currentNetworkRegisteredCountryIsoCode = tm.getNetworkCountryIso().toString().toLowerCase();

        Log.d("BTVoiceApps", "UK ISO: " + ukIsoCode + ". Current Network Country ISO: "
                + currentNetworkRegisteredCountryIsoCode);

        // Roaming while registered to a network in the resource's country returns false. Only
        // roaming onto another country's network counts.
        return (tm.isNetworkRoaming() && !ukIsoCode.equals(currentNetworkRegisteredCountryIsoCode));
    }
    
    /**
     * Checks to see if there is a gateway authenticated connection to the internet.
     * 
     * @param ctx the context that the request is coming from.
     * @return true if the test URL answered with the expected text.
     */
    public static boolean hasConnectionToInternet(Context ctx) {
    	
    	boolean connectivity = true;

    	SharedPreferences settings = ctx.getSharedPreferences("sh.calaba.prefs", Context.MODE_PRIVATE);
    	// A stored "network_is_walled" flag skips the HTTP probe. True gives false, and false
    	// gives true without any request.
    	if (settings.contains("network_is_walled")) {
        	if (settings.getBoolean("network_is_walled", false)) {
        		connectivity = false;
        	}
    	} else {
    	
    	    // This makes a blocking HTTP request, so it must not run on the UI thread.
    	    HttpClient httpclient = new DefaultHttpClient();
    	    Log.d("BTVoiceApps", "NetworkUtil::Testing internet connectivity...");
    	    try {
    	        HttpResponse response = httpclient.execute(new HttpGet(ctx.getString(R.string.test_url)));
    	        StatusLine statusLine = response.getStatusLine();
    	        // A gateway that answers 200 with its own page still fails the check below,
    	        // because the body must contain TEST_TEXT.
    	        if(statusLine.getStatusCode() == 200){
    	            ByteArrayOutputStream out = new ByteArrayOutputStream();
    	            response.getEntity().writeTo(out);
    	            out.close();
    	            // The body is decoded with the platform default charset before the substring
    	            // test.
    	            String responseString = out.toString();
    	            if (responseString.contains(TEST_TEXT)) {
    	            	Log.d("BTVoiceApps", "NetworkUtil::Internet access good.");
    	            	return true;
    	            }
    	        } else{
    	            //Closes the connection.
    	            response.getEntity().getContent().close();
    	        }
    	    } catch (IOException e) {
    	    	Log.d("BTVoiceApps", "NetworkUtil::IOException");
    	    } finally {
    	        httpclient.getConnectionManager().shutdown();
    	    }
    	    // Reached for a non-200 status, a 200 without TEST_TEXT, or an IOException.
    	    Log.d("BTVoiceApps", "NetworkUtil::Unable to get response.");
    	    connectivity = false;
    	}

    	return connectivity;
    }
    
	/**
	 * Determines if the device is connected to a wireless network whose supplicant
	 * authentication has completed.
	 * 
	 * @param context - Current context for the application
	 * @return authenticated network connection
	 */
	public static boolean isAuthenticatedNetwork(Context context) {
		boolean isAuthenticatedNetwork = false;

		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		

		NetworkInfo ni = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);		
		boolean isWifi = ni != null && ni.isConnected();

		if (isWifi) {

			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);			
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			
			SupplicantState supState = wifiInfo.getSupplicantState();

			// Only COMPLETED counts. Every other supplicant state gives false, including states in
			// the middle of authentication.
			switch (supState) {
			//Security authentication and connection has completed.
				case COMPLETED: {
					isAuthenticatedNetwork = true;
					break;				
				}
				default: {
					isAuthenticatedNetwork = false;
					break;
				}
			}
		}
		
		return isAuthenticatedNetwork;
	}
}
