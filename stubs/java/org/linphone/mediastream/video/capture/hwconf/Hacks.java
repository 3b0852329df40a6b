// Stand-in for linphone's org.linphone.mediastream.video.capture.hwconf.Hacks: per-device audio quirks.
package org.linphone.mediastream.video.capture.hwconf;

import android.os.Build;

public final class Hacks {
	private static final String[] SOFT_VOLUME_DEVICES = {"GT-I9000", "GT-P1000", "SGH-I897", "SGH-T959", "SCH-I500"};

	/** Devices (Galaxy S and Tab models) whose call volume can only be set in software. */
	public static boolean needSoftvolume() {
		for (String device : SOFT_VOLUME_DEVICES) {
			if (Build.DEVICE != null && Build.DEVICE.startsWith(device)) {
				return true;
			}
		}
		return false;
	}
}
