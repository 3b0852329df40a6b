/*
 * When the device needs soft volume or the preference enables it, the volume keys step Linphone's
 * own volume by one instead. preventVolumeBarToDisplay is private and never assigned after it
 * starts as false, so the key event is still passed on to Activity.onKeyDown.
 */
package org.linphone;

import android.app.Activity;
import android.view.KeyEvent;

import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class SoftVolumeActivity extends Activity {

	private static boolean preventVolumeBarToDisplay = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (Hacks.needSoftvolume() || LinphonePreferenceManager.getInstance().useSoftvolume())) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				LinphoneManager.getInstance().adjustVolume(1);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				LinphoneManager.getInstance().adjustVolume(-1);
			}
		}
		// ret is only returned if the flag is true; otherwise the superclass result decides
		// whether the key counts as handled.
		return preventVolumeBarToDisplay ? ret : super.onKeyDown(keyCode, event);
	}
}
