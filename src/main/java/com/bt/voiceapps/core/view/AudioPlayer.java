/*
 * Holds the single MediaPlayer used for all playback, created lazily by getAudioPlayer, along with
 * the file it was prepared for, a saved pause position and the chosen stream type. Callers set a
 * source, which resets and prepares the player, then play, pause and seek. toggleSpeaker switches
 * between the music and voice-call streams by re-preparing the same file and restoring its
 * position and playing state.
 */
package com.bt.voiceapps.core.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/*
 * Singleton wrapper around a MediaPlayer shared by the audio controllers.
 * Keeps track of the current file, the paused position and the stream type
 * used for playback (speaker or earpiece).
 */
public class AudioPlayer {

	
	private static final String PREF_AUDIO_STREAM_TYPE = "com.bt.audio_stream_type";

    // Currently playing MediaPlayer
    private MediaPlayer mediaPlayer = null;
    
    private String currentFile = "";
    private int streamType = AudioManager.STREAM_MUSIC;
    
    private boolean paused = false; 
    private int pausedPosition = 0;
    
    /**
     * Kept so toggleSpeaker can restart playback with the same completion callback.
     */
    MediaPlayer.OnCompletionListener oListner = null;
    
    /**
     * Created on the first getAudioPlayer call and then reused by every caller.
     */
    private static AudioPlayer audioPlayerInst = null;
    
    private AudioPlayer() {
    	mediaPlayer = new MediaPlayer();
    }

    static AudioPlayer getAudioPlayer() {
    	if (audioPlayerInst == null) {
    		audioPlayerInst = new AudioPlayer();
    	}
    	return audioPlayerInst;
    }

    public boolean isPlaying() {
    	boolean bPlaying = false;
    	
    	if (mediaPlayer != null) {
    		try {
	    		// An IllegalStateException from the player is treated as not playing.
	    		if (mediaPlayer.isPlaying()) {
	    			bPlaying = true;
	    		}
    		} catch (IllegalStateException e) {}
    	}
    	return bPlaying;
    }

    public void pause() {
        if (mediaPlayer != null) {
            // Only a playing player is paused, so a second call keeps the first saved position.
            if (mediaPlayer.isPlaying()) {
            	pausedPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                paused = true;
            }
        }
    }
    
    public void play(MediaPlayer.OnCompletionListener oLIstener) {
    	
    	// A null player, left by a failed prepare, makes this a no-op.
    	if (mediaPlayer != null) {
    		oListner = oLIstener;
    		mediaPlayer.setOnCompletionListener(oListner);
    		mediaPlayer.start();
    		paused = false;
    		pausedPosition = 0;
    	}
    }
    
    public void setSource(String newFile, int newStreamType, boolean forceSource) {

    	// Create the media player if it doesn't exist yet
    	if (mediaPlayer == null) {
    		mediaPlayer = new MediaPlayer();
    	}
    	else if (forceSource || !newFile.equals( currentFile )) {

	    	// A different file or a forced call resets first. The same file without force returns
	    	// early above, so streamType is not updated in that case.
	    	reset();
    	}
    	else {
    		// Very same media is already set
    		return;
    	}
    	
    	streamType = newStreamType;
    	currentFile = newFile;
    	
    	// prepare() blocks until ready; on failure the player is released, so later calls do
    	// nothing until a source is set again.
    	try {
    		mediaPlayer.setDataSource( currentFile );
	    	mediaPlayer.setAudioStreamType(streamType);
			mediaPlayer.prepare();
		} catch (Throwable e) {
			Log.e("BTVoiceApps", "Could not create media player for uri: " + currentFile);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

    public int getCurrentPosition() {
    	// A playing player gives the live position, a paused one gives the saved position, and any
    	// other state, such as after completion, gives 0.
    	int currentPos = 0;
    	if (mediaPlayer != null) {
    		if (mediaPlayer.isPlaying()) {
    			currentPos = mediaPlayer.getCurrentPosition();
        	}
    		else if (isPaused()) {
    			currentPos = pausedPosition;
    		}
    	}
    	return currentPos;
	}
    
    public void seekTo(int seekOffset) {
    	if (mediaPlayer != null) {
    		mediaPlayer.seekTo(seekOffset);
    	}
    }

    public void reset() {
        if (mediaPlayer != null) {
        	currentFile = "";
        	pausedPosition = 0;
        	paused = false;
            // Stream type and listener survive the reset. MediaPlayer.reset returns the player to
            // idle, so a data source must be set again.
            mediaPlayer.reset();
        }
    }

    public int getDuration() {
    	int duration = 0;
    	if (mediaPlayer != null) {
    		duration = mediaPlayer.getDuration();
    	}
    	return duration;
	}

    void toggleSpeaker(Context context, boolean bSpeakerEnabled) {
    	
    	if (bSpeakerEnabled) {
    		Preferences.setIntegerPreference(context, PREF_AUDIO_STREAM_TYPE, AudioManager.STREAM_MUSIC);
    		streamType = AudioManager.STREAM_MUSIC;
    	} else {
    		Preferences.setIntegerPreference(context, PREF_AUDIO_STREAM_TYPE, AudioManager.STREAM_VOICE_CALL);
    		streamType = AudioManager.STREAM_VOICE_CALL;
    	}
    	
    	// Trace: while playing at 12000 ms, pause saves 12000 and sets paused. The forced
    	// setSource then re-prepares with the new stream, which clears the pause state.
    	// seekTo(12000) and the restore below put it back, and play resumes from there.
    	boolean wasPlaying = isPlaying();

    	pause();
    	boolean wasPaused = isPaused();
    	int currentPos = getCurrentPosition();
    	// currentFile is evaluated as the argument before reset blanks the field, so the same file
    	// is prepared again.
    	setSource(currentFile, streamType, true);
    	seekTo(currentPos);
    	if (wasPaused) {
    		paused = true;
    		pausedPosition = currentPos;
    	}
    	
        // Restart MediaPlayer with correct mode
        if (wasPlaying) {
	    	this.play(oListner);
        }
    }

    public boolean isSpeakerEnabled() {
    	return (streamType == AudioManager.STREAM_MUSIC);
    }
    
	public void setOnCompletionListner(MediaPlayer.OnCompletionListener oListner) {
		// Not passed to the MediaPlayer here; it takes effect at the next play.
		this.oListner = oListner;
	}
	
	public boolean isPaused() {
		return paused;
	}
}
