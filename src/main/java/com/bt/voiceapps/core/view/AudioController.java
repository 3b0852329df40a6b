/*
 * A playback panel for one audio file that drives the single shared AudioPlayer, with play and
 * stop buttons, a speaker toggle, a SeekBar, optional sender, phone and date labels, and a
 * duration label. setSource prepares the file, enableUI turns the controls on and sizes the
 * SeekBar to the duration, and play starts playback. play also starts a self-rescheduling runnable
 * that moves the SeekBar every 50 ms until playback stops. Because the player is shared,
 * syncThisViewWithAudioPlayer copies its state onto a fresh view, and detaching any controller
 * resets the player for all of them.
 */
package com.bt.voiceapps.core.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.MinuteSecondFormatter;
import com.bt.voiceapps.core.utils.NetworkUtil;

/*
 * Audio playback controls: play/stop buttons, a speaker toggle and a SeekBar
 * that follow the shared AudioPlayer, plus optional sender/phone/date details
 * and a TextView which displays the duration.
 */
public class AudioController extends LinearLayout implements MediaPlayer.OnCompletionListener {

	/**
	 * Delay in milliseconds between SeekBar updates while playing, about 20 refreshes a second.
	 */
	private static final int SEEKBAR_UPDATE_MILLIS = 50;
	
	/**
	 * Value placed in Message.what when the user pauses playback; it is sent only if a Handler was
	 * given.
	 */
	public static final int MESSAGE_AUDIO_STOPPED_BY_USER = 1;
	
	/**
	 * Same key AudioPlayer writes when the speaker toggle changes, so the stream type chosen there
	 * is the one used by the next setSource.
	 */
	private static final String PREF_AUDIO_STREAM_TYPE = "com.bt.audio_stream_type";
	
    private ImageView mPlayButton;
    private ImageView mStopButton;
    private ToggleButton 	mSpeakerToggle;
    private SeekBar 		mSeekBar;
    private LinearLayout	mRootLayout;
    private TextView		mFrom;		// Sender of the voice message (caller/callee)
    private TextView		mPhone;		// Phone number of the other party
    private TextView		mDate;		// Date the message occured
    
    // This is a text view that displays duration/total time.
    private TextView mDest;
    
    /**
     * Last file passed to setSource. It only decides whether the no-network dialog can appear, and
     * it stays null until a source is set.
     */
    private String 	mFilename;
    /**
     * Optional receiver of MESSAGE_AUDIO_STOPPED_BY_USER. Only the Handler constructor sets it, so
     * the other two constructors leave it null and no messages are sent.
     */
    private Handler mHandler;
    
    // Current button resource used
    private int		mControlButtonResId;
    
    private VoiceApplication 	mApp;

    public AudioController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
    
    public AudioController(Context context) {
        super(context);
        setup(context);
    }
    
    public AudioController(Context context, Handler handler) {
    	this(context);
    	// Assigned after setup has run, so nothing in setup can rely on the handler.
    	mHandler = handler;
    }
    
    private void setup(Context context) {
    	if (!isInEditMode()) {
			VoiceApplication applicationContext = (VoiceApplication) context.getApplicationContext();
    	}
		LayoutInflater inflater =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
		View v = inflater.inflate(R.layout.audio_controller,
                (ViewGroup) findViewById(R.id.audio_player_root));
    	
    	setPadding(3,3,3,3);
        // The inflated layout is added as a child that fills this view, inside 3 px of padding on
        // each side. The findViewById calls below that use this rather than v still find the
        // inflated children through it.
        addView(v, new LinearLayout.LayoutParams(
        			LayoutParams.FILL_PARENT,
        			LayoutParams.FILL_PARENT));
        
        mRootLayout = (LinearLayout) v.findViewById(R.id.audio_player_root);
        
        mFrom 	= (TextView) v.findViewById(R.id.from);
        mPhone	= (TextView) v.findViewById(R.id.phone);
        mDate	= (TextView) v.findViewById(R.id.date);
        
        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleControlButtonClicked();
            }
        });
        
        mStopButton = (ImageView) findViewById(R.id.stop_button);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	handleControlButtonClicked();
            }
        });


        // The checked state is set before the listener is attached, so mirroring the player here
        // does not re-prepare the source.
        mSpeakerToggle = (ToggleButton) findViewById(R.id.speaker_toggle_button);
        if (AudioPlayer.getAudioPlayer().isSpeakerEnabled()) {
        	mSpeakerToggle.setChecked(true);
        }
        else {
        	mSpeakerToggle.setChecked(false);
        }
        
        mSpeakerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				handleSpeakerButtonClicked(isChecked);
			}
        });
        
        mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek. The setProgress calls made by the periodic runnable and by
				// onCompletion report fromUser as false, so they never loop back into seekTo.
				if (fromUser) {
					handleSeekChanged(progress);
				}
			}
        });
        
        mDest = (TextView) findViewById(R.id.txtDest);
        
        // Everything stays disabled until enableUI is called once the source is ready.
        setControlsEnabled(false);
        
        // Only stored here and in setActiveControlButtonResource.
        mControlButtonResId = R.drawable.stop_pressed;
        mPlayButton.setVisibility(View.VISIBLE);
        mStopButton.setVisibility(View.INVISIBLE);
    }
    
    private void handleSeekChanged(int progress) {
    	// Progress is in milliseconds because enableUI sets the SeekBar maximum to the player's
    	// duration.
    	AudioPlayer.getAudioPlayer().seekTo(progress);
    }

    private void handleSpeakerButtonClicked(boolean isChecked) {
    	// Saves the stream type and re-prepares the current file from the same position. It then
    	// enables every control, whatever state enableUI left them in.
    	AudioPlayer.getAudioPlayer().toggleSpeaker(getContext(), isChecked);
		setControlsEnabled(true);
        Log.d("BTVoiceApps", "*** Speaker button clicked DONE");
    }

    private int getCurrentStreamType() {
    	// With no saved value the speaker stream STREAM_MUSIC is used.
    	return Preferences.getIntegerPreference(getContext(), PREF_AUDIO_STREAM_TYPE, AudioManager.STREAM_MUSIC);
    }

    private void handleControlButtonClicked() {
		if (AudioPlayer.getAudioPlayer().isPlaying()) {
			// Only the play button is hidden here. Within 50 ms the periodic runnable sees the
			// player stopped, shows play and hides stop.
			mPlayButton.setVisibility(View.INVISIBLE);
			AudioPlayer.getAudioPlayer().pause();
			
			// Notify parent that user has stopped message
			sendHandlerMessage(MESSAGE_AUDIO_STOPPED_BY_USER);
		}		
		else {
            // The no-network dialog appears only when neither mobile data nor Wi-Fi is available
            // and a source has been set. With no filename, playback is attempted anyway.
            if (!NetworkUtil.is3GNetworkAvailable(getContext()) &&
        		!NetworkUtil.isWifiNetworkAvailable(getContext()) &&
        		mFilename != null) {

            	// Notify user that no data network is available.
            	DialogUtil.create6_1_0aDialog(getContext(), null, null);
			}
			else {
				play();
			}
		}
    }
    
    private void sendHandlerMessage(int what) {
    	if (mHandler != null) {
    		// Obtained from the shared Message pool instead of being allocated.
    		Message msg = Message.obtain();
    		msg.what = what;
    		mHandler.sendMessage(msg);
    	}
    }
    
    public void play() {
        synchronized (this) {
            if (AudioPlayer.getAudioPlayer().isPlaying()) {
            	// Do nothing
            }
            else {
            	// The first SeekBar update is posted before the player starts. It runs 50 ms later
            	// on the UI thread, after start has returned.
            	postDelayed(periodicRunnable, SEEKBAR_UPDATE_MILLIS);
            	
            	mPlayButton.setVisibility(View.INVISIBLE);
            	mStopButton.setVisibility(View.VISIBLE);
            	AudioPlayer.getAudioPlayer().play(this);
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Resets the shared player, so any other controller using it must call setSource again
    	// before playing.
    	release();
    }
    
    public void release() {
    	Log.d("BTVoiceApps", "********* RELEASING AUDIO CONTROLLER");
        synchronized (this) {
			setControlsEnabled(false);
			AudioPlayer.getAudioPlayer().reset();
        }
    }
    
    /**
     * Prepare media using the stream type stored in the preferences.
     *
     * @param filename
     * @return always true.
     */
    public boolean setSource(String filename) {
    	
    	// If the same file is already set, AudioPlayer returns early and ignores this stream type,
    	// keeping the prepared player as it is.
    	int streamType = getCurrentStreamType();

        mFilename = filename;
        
        AudioPlayer.getAudioPlayer().setSource(mFilename, streamType, false);
        
        return true;
    }
    
    public void enableUI(boolean playing) {
    	
    	if (AudioPlayer.getAudioPlayer() != null) {
    		setControlsEnabled(true);
        	// Set the default play/stop button and status
        	mPlayButton.setVisibility(View.VISIBLE);
        	mStopButton.setVisibility(View.INVISIBLE);
        	// The maximum is the duration in milliseconds, or 0 when no player exists after a
        	// failed prepare.
        	mSeekBar.setMax(AudioPlayer.getAudioPlayer().getDuration());
	    	mSeekBar.setProgress(0);
	    	
	    	// With playing false, the root stays enabled but the buttons, speaker toggle and
	    	// SeekBar are disabled again.
	    	enableAudioControls(playing);
	    	mSeekBar.setEnabled(playing);
    	}
    }
    
    public void setDuration(int newDuration) {
    	
    	// A non-positive value falls back to the player's duration, so setDuration(0) with a 65000
    	// ms file passes 65000 to the formatter.
    	if (newDuration <= 0 && AudioPlayer.getAudioPlayer() != null) {
    		if (AudioPlayer.getAudioPlayer().getDuration() >= 0) {
    			newDuration = AudioPlayer.getAudioPlayer().getDuration();
    		}
    	}

    	// Values at or above this threshold are shown as zero.
    	if (newDuration >= 1108600000) {
    		newDuration = 0;
    	}
    	
    	String duration = MinuteSecondFormatter.format(newDuration);
    	mDest.setText(duration);
    }

    private void setControlsEnabled(boolean enabled) {
        mRootLayout.setClickable(enabled);
        mRootLayout.setEnabled(enabled);

        mSeekBar.setEnabled(enabled);
        enableAudioControls(enabled);
    }
    
    private void enableAudioControls(boolean enabled) {
        mPlayButton.setEnabled(enabled);
        mStopButton.setEnabled(enabled);
        
        mSpeakerToggle.setEnabled(enabled);
    }
        
    @Override
    public void onCompletion(MediaPlayer mp) {
    	// Playback finished, so move the seek bar to the end manually
    	Log.d("BTVoiceApps", "Setting seekbar to max for UI");
    	// Needed because the periodic runnable stops on the first tick after playback ends and
    	// would otherwise leave the bar short of the end.
    	mSeekBar.setProgress(mSeekBar.getMax());
    }
   
    public void setOptionalInformation(String from, String phone, String date) {
    	
    	// A null argument leaves that label untouched; it neither hides the label nor clears
    	// earlier text.
    	if (from != null) {
    		mFrom.setVisibility(View.VISIBLE);
    		mFrom.setText(from);
    	}
    	
    	if (phone != null) {
    		mPhone.setVisibility(View.VISIBLE);
    		mPhone.setText(phone);
    	}
    	
    	if (date != null) {
    		mDate.setVisibility(View.VISIBLE);
    		mDate.setText(date);
    	}
    }
    
    public void setActiveControlButtonResource(int resId) {
    	mControlButtonResId = resId;
    }
    
    // Periodically updates the seekbar's progress.
    private Runnable periodicRunnable = new Runnable() {
    	// Runs on the UI thread via postDelayed and reposts itself only while playing. Once the
    	// player stops, it restores the play button, and no further updates are scheduled until
    	// play or a sync posts it again.
    	public void run() {
    		synchronized(this) {
    				// An IllegalStateException from the player ends the loop silently, since
    				// nothing is reposted.
    				try {
                		if (AudioPlayer.getAudioPlayer().isPlaying()) {
                			int currentPos = AudioPlayer.getAudioPlayer().getCurrentPosition();
	                		mSeekBar.setProgress(currentPos);
	                		postDelayed(periodicRunnable, SEEKBAR_UPDATE_MILLIS);
                		}
                		else {
                			// Must have stopped since last check
                			mPlayButton.setVisibility(View.VISIBLE);
                        	mStopButton.setVisibility(View.INVISIBLE);
                		}
                	} catch (IllegalStateException e) {
                		// Do nothing
                	}
    		} // end synchronized
    	}
    };

    /**
     * Show or hide a progress indicator on the controller.
     * 
     * @param showProgressIndicator
     */
    public void setProgressActive(boolean showProgressIndicator) {

    	// When hidden, the progress bar is removed from the layout with GONE, while the duration
    	// label only turns invisible and so keeps its space.
    	if (showProgressIndicator) {
    		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    		mDest.setVisibility(View.INVISIBLE);
    	} else {
    		findViewById(R.id.progress_bar).setVisibility(View.GONE);
    		mDest.setVisibility(View.VISIBLE);
    	}
    }
    
    public void syncThisViewWithAudioPlayer() {
    	
    	// Registers this view for completion callbacks. The player applies it only at the next
    	// play, since the setter does not pass it to the MediaPlayer.
    	AudioPlayer.getAudioPlayer().setOnCompletionListner(this);
    	
    	if (AudioPlayer.getAudioPlayer().isPlaying()) {
    		mPlayButton.setVisibility(View.INVISIBLE);
        	mStopButton.setVisibility(View.VISIBLE);
        	
        	int currentPos = AudioPlayer.getAudioPlayer().getCurrentPosition();
    		mSeekBar.setProgress(currentPos);
    		postDelayed(periodicRunnable, SEEKBAR_UPDATE_MILLIS);
    	}
    	else {
			mPlayButton.setVisibility(View.VISIBLE);
        	mStopButton.setVisibility(View.INVISIBLE);
        	
        	// A paused player still posts the runnable once. Its first run sees nothing playing,
        	// restores the buttons and stops.
        	if (AudioPlayer.getAudioPlayer().isPaused()) {
        		int currentPos = AudioPlayer.getAudioPlayer().getCurrentPosition();
        		mSeekBar.setProgress(currentPos);
        		postDelayed(periodicRunnable, SEEKBAR_UPDATE_MILLIS);
        	}
    	}
    	
    	// Make toggle buttons correct
    	if (AudioPlayer.getAudioPlayer().isSpeakerEnabled()) {
    		// Unlike in setup, the listener is attached by now, and CompoundButton fires it only
    		// on a change. So a toggle that differs from the player re-runs
    		// handleSpeakerButtonClicked with the player's own setting, re-preparing the file at
    		// its position.
    		mSpeakerToggle.setChecked(true); 
    	}
    	else {
    		mSpeakerToggle.setChecked(false);
    	}
    	
    	invalidate();
    }
}
