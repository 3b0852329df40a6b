// Stand-in for linphone's org.linphone.BluetoothManager: finds a connected Bluetooth headset and routes
// call audio to it over SCO.
package org.linphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

public class BluetoothManager {
	private static BluetoothManager sInstance;

	public static synchronized BluetoothManager getInstance() {
		if (sInstance == null) {
			sInstance = new BluetoothManager();
		}
		return sInstance;
	}

	public boolean isBluetoothHeadsetAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled()
				&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	public void routeAudioToBluetooth() {
		if (isBluetoothHeadsetAvailable() && LinphoneManager.isInstanciated()) {
			AudioManager am = LinphoneManager.getInstance().mAudioManager;
			am.setSpeakerphoneOn(false);
			am.startBluetoothSco();
			am.setBluetoothScoOn(true);
		}
	}

	/** The name of the paired audio device, or null. */
	public String getSelectedDeviceName() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				BluetoothClass c = device.getBluetoothClass();
				if (c != null && c.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
					return device.getName();
				}
			}
		}
		return null;
	}
}
