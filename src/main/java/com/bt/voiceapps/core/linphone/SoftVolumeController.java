package com.bt.voiceapps.core.linphone;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Class to adjust the volume of the call in the device itself, without 
 * affecting device overall audio volume. This is not based on the SDK
 * audio manager, but rather implemented through linphone.
 */
public class SoftVolumeController {

    /**
     * Changes linphone's own call volume by one step per volume key, only when
     * Hacks.needSoftvolume() holds. Returns true when the service is not ready.
     */
    public static boolean onKeyVolumeSoftAdjust(int keyCode, Context context) {
        boolean adjustVoiceToCall = false;
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && Hacks.needSoftvolume()) {
            if (!LinphoneService.isReady()) {
                Log.d("BTVoiceApps","Couldn't change softvolume as service is not running");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                LinphoneManager.getInstance().adjustVolume(1);
            } else { // VOLUME DOWN
                LinphoneManager.getInstance().adjustVolume(-1);
            }
            adjustVoiceToCall = true;
        } else {
           
            adjustVoiceToCall = false;
        }
        return adjustVoiceToCall;
    }
}
