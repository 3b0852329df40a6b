/*
 * Shared constants: the log tag and the audio destination directory name.
 */
package com.bt.voiceapps.core.common;

public class Constants {
	
	public static final String TAG = "BTVoiceApps";
	
	public static final String AUDIO_DESTINATION_DIR = "bt";

}
