/*
 * Listens for connectivity-change broadcasts, or reads the active network on request, and updates
 * the Linphone core's reachability according to the "sip_availability" preference. onReceive and
 * both public methods funnel into the private six-argument resetNetworkState. That method gives up
 * when the core is missing or, if asked to, when LinphoneService is not ready. Lost connectivity
 * marks the core unreachable directly. Otherwise reachability goes through
 * RegistrationStateController, and a location-check broadcast goes to this app's package unless
 * the preference rules out the current network.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.view.Preferences;

import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;

public class NetworkManager extends BroadcastReceiver {
	
	/**
	 * Set on each received broadcast.
	 */
	private static Context  mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo lNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		Log.i("NetworkManager::Network info [", lNetworkInfo, "]" );
		
		Boolean lNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		
		mContext = context;
		String nwPref = Preferences.getStringPreference(context, "sip_availability", null);
		// Passes true for the readiness check, so broadcasts that arrive before LinphoneService is
		// ready are dropped.
		resetNetworkState(context,lNetworkInfo,lNoConnectivity, nwPref, false, true);
	}
	
	private static void sendCheckLocationIntent(Context context){
    	Log.d("BTVoiceApps", "NetworkManager::Broadcasting location check Intent");
    	Intent i = new Intent("com.bt.voiceapps.core.LOCATION_CHECK").setPackage(context.getPackageName());
    	i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
    }
	

	public static void resetNetworkState(Context ctx, boolean ignoreNWPreferences) {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Treated as no connectivity when there is no active network or it is not both connected
		// and available; the preference is read fresh on each call.
		resetNetworkState(ctx, networkInfo,(networkInfo == null || networkInfo == null || !networkInfo.isConnected()
				  || !networkInfo.isAvailable()), Preferences.getStringPreference(ctx, "sip_availability", null), ignoreNWPreferences, true);
	}
	
	public static void resetNetworkStateHack(Context ctx, boolean ignoreNWPreferences) {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Same as resetNetworkState(Context, boolean) except false is passed, so only a null core
		// or a failing getLc stops the update, not LinphoneService.isReady.
		resetNetworkState(ctx, networkInfo,(networkInfo == null || networkInfo == null || !networkInfo.isConnected()
				  || !networkInfo.isAvailable()), Preferences.getStringPreference(ctx, "sip_availability", null), ignoreNWPreferences, false);
	}
	
	private static void resetNetworkState(Context ctx, NetworkInfo networkInfo, boolean noConnectivity, String preferenceSetting, boolean ignoreNWPreferences,boolean linphoneReadyHack) {	
		Log.i("NetworkManager::"+"conn="+noConnectivity+", ignore="+ignoreNWPreferences+", ready="+linphoneReadyHack);
		LinphoneCore lc;
		try {
			lc = LinphoneFacade.getLc();
			if (lc == null || (linphoneReadyHack && !LinphoneService.isReady())) {
				Log.i("NetworkManager::"+"Linphone service not ready, ignoring request");
				return;
			}
		} catch (RuntimeException e) {
			Log.i("NetworkManager::"+"Linphone manager not yet created, ignoring request");
			return;
		}
		
		// Short-circuiting means getState is only called when noConnectivity is false, which from
		// the public entry points implies networkInfo is non-null.
		if (noConnectivity || networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
			Log.i("NetworkManager::"+"No network coverage");
			lc.setNetworkReachable(false);
		} else {
			// Ignoring preferences marks the network reachable and also starts an asynchronous
			// registration, which the preference path does not do.
			if (ignoreNWPreferences) {
				RegistrationStateController.setNetworkReachable(ctx, true);
        		RegistrationStateController.registerAsync(ctx, 5, null);
			} else {		
				// E.g. "WiFi" on a mobile network, or "Never" on any network, marks it unreachable
				// and returns before the location broadcast; "WiFi" on Wi-Fi or any other value
				// falls through.
				if (				
						"Never".equals(preferenceSetting)
						||
						("WiFi".equals(preferenceSetting) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE))
					) {
					RegistrationStateController.setNetworkReachable(ctx, false);
					return;
				}
				if (networkInfo.isConnectedOrConnecting()) {
					Log.i("NetworkManager::"+"Network reconnected to ", networkInfo.getTypeName());
					RegistrationStateController.setNetworkReachable(ctx, true);
				} else {
					// A network that is neither disconnected nor connecting changes no state but
					// still triggers the location check below.
					Log.w("NetworkManager::"+"Unexpected network state", networkInfo.toString());
				}
			}
			sendCheckLocationIntent(ctx);
		}
	}
 
}
