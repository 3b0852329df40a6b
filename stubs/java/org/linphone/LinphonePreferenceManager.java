// Stand-in for linphone's org.linphone.LinphonePreferenceManager: reads the stack's own settings from
// the default preferences of the running LinphoneManager.
package org.linphone;

import android.preference.PreferenceManager;

public class LinphonePreferenceManager {
	private static LinphonePreferenceManager sInstance;

	public static synchronized LinphonePreferenceManager getInstance() {
		if (sInstance == null) {
			sInstance = new LinphonePreferenceManager();
		}
		return sInstance;
	}

	/** The "pref_audio_soft_volume_key" setting; false while no LinphoneManager runs, as there is no volume to set. */
	public boolean useSoftvolume() {
		return LinphoneManager.isInstanciated() && PreferenceManager.getDefaultSharedPreferences(
				LinphoneManager.getInstance().mContext).getBoolean("pref_audio_soft_volume_key", false);
	}
}
