/*
 * Builds and runs a multi-party conference screen on top of a bound conference service. On
 * creation it chooses the host's address from the call-using preference and binds the service.
 * When the binding arrives, it clears the service's stored participants, adds the host and lists
 * the participants from a database cursor. A footer row lets the user add people from contacts or
 * a number pad, up to a fixed cap, and each pick returns through onActivityResult to the service.
 * The start/end button's tag holds the toggle state, while row mute and end buttons post to
 * mParticipantHandler, which runs service calls on worker threads and tracks pending legs until
 * the service reports back to mHandler.
 */
package com.bt.voiceapps.ova.zalbera.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.VoicePlatform;
import com.bt.voiceapps.core.common.model.Device;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.handlers.CallHandlerPreprocessor;
import com.bt.voiceapps.core.linphone.RegistrationStateController;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.view.ContactsActivity;
import com.bt.voiceapps.core.view.IncomingCallActivity;
import com.bt.voiceapps.core.view.NumEntryActivity;
import com.bt.voiceapps.core.view.Preferences;
import com.bt.voiceapps.ova.R;
import com.bt.voiceapps.ova.dialogs.OVAErrorDialogs;
import com.bt.voiceapps.ova.handlers.OVACallHandlerPreprocessor;
import com.bt.voiceapps.ova.zalbera.ZalberaDBAdapter;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.model.Participant;
import com.bt.voiceapps.ova.zalbera.service.ConferenceService;
import com.bt.voiceapps.ova.util.OVADialogUtil;
import com.bt.voiceapps.ova.view.OVAContactsActivity;
import com.bt.voiceapps.ova.view.OVAPreferences;
import com.bt.voiceapps.ova.view.ova.CallUsingDialogBuilder;
import com.zalbera.schema.Call;

import java.util.HashMap;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;

public class ConferenceActivity extends ListActivity
{
	/**
	 * Cap on participant rows, host included. The footer compares mParticipantCount with it before
	 * offering the add dialog, so with 8 rows an error dialog appears instead.
	 */
	public static final int MAX_PARTICIPANTS = 8;

	/**
	 * Values of msg.what that ConferenceCursorAdapter's row buttons post to mParticipantHandler,
	 * with the row's Participant in msg.obj.
	 */
	public static final int PARTICIPANT_ACTION_END = 1;
	public static final int PARTICIPANT_ACTION_MUTE = 2;

	/**
	 * Ids handled by onCreateDialog; handleServiceMessage passes DIALOG_CONFERENCE_ERROR to
	 * showDialog when the service reports an error.
	 */
	private static final int DIALOG_NO_NETWORK_AVAILABLE = 1;
	private static final int DIALOG_SIP_NOT_REGISTERED = 2;
	private static final int DIALOG_CONFERENCE_ERROR = 3;
	private static final int DIALOG_MOBILE_DATA_OFF = 4;
	/**
	 * Busy spinner; while it is VISIBLE, refresh leaves the control button's enabled state as it
	 * is.
	 */
	private ProgressBar mConfProgress;

	/**
	 * Tag values kept on mConfControlButton. The click handler reads the tag, not the service, to
	 * choose between starting and ending, and updateConferenceWidgets rewrites the tag from the
	 * service's actual state.
	 */
	private static final String CONFERENCE_START = "CONFERENCE_START";
	private static final String CONFERENCE_END = "CONFERENCE_END";

	/**
	 * Request codes for the two participant pickers, matched in onActivityResult.
	 */
	private static int PICK_CONTACT = 1234;
    private static int PICK_NUMBER = 4321;
    /**
     * Choice in the add-participant dialog: 0 opens number entry and 1 opens the contact picker.
     * It is reset to 0 each time the dialog is built.
     */
    private int checkedOption;

	/**
	 * Created on the UI thread in onCreate, so service updates posted from background threads run
	 * handleServiceMessage on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Receives PARTICIPANT_ACTION_* messages from the row buttons.
	 */
	private Handler mParticipantHandler;
	private Button mConfControlButton;
	private ToggleButton mSpeakerButton;
	/**
	 * pref_call_using as read in onCreate; pickHostNumber compares it with the call-directly and
	 * ask-me-every-time strings.
	 */
	private String mCallUsing;
	private SharedPreferences mPrefs;
	private ZalberaPlatform mPlatform;
	private VoiceApplication mApp;
	/**
	 * Row count of mCursor at the last refresh, host included. It drives the participant cap, the
	 * Start button's enabling and the back-press prompt.
	 */
	private int mParticipantCount;
	/**
	 * Null until onServiceConnected, and null again after onServiceDisconnected.
	 */
	private ConferenceService mConferenceService;
	/**
	 * Participant rows from the database. setupNewConference opens it, refresh requeries it and
	 * onDestroy closes it.
	 */
	private Cursor mCursor;
	private CursorAdapter mAdapter;
	private Bitmap mUnknownImage;
	/**
	 * Participants with a mute or end request in flight, keyed by leg id. A row in this map has
	 * both buttons disabled until a participant update removes the entry. The map is created in
	 * setupNewConference.
	 */
	private HashMap<String, Participant> mParticipantsBeingUpdated;
	/**
	 * Set true just before startConference. Any message in handleServiceMessage clears it, which
	 * ends the polling loop in startConferance early.
	 */
	private boolean mWaitForConferenceToStart;
	/**
	 * True after bindService accepted the bind. unbindFromConferencingService clears it before
	 * unbinding, so the unbind runs once.
	 */
	private boolean mServiceBound;
	/**
	 * Adapter that already carries the DataSetObserver from refresh, so the observer is added once
	 * per adapter instance.
	 */
	private CursorAdapter mObservedAdapter;

	/**
	 * Address the host joins under: either sip: plus the stored username, or a device address.
	 * setupNewConference does nothing while it is null.
	 */
	private String mHostNumber;
	/**
	 * Second line shown on the host's row.
	 */
	private String mHostText;
	/**
	 * Created on first use by getZalberaDBAdapter.
	 */
	private ZalberaDBAdapter zalberaDBAdapter;

	/**
	 * The binder handed in here supplies mConferenceService; most later actions on this screen
	 * dereference that field.
	 */
	private final ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mConferenceService = ((ConferenceService.LocalBinder) service).getService();
			// The service is usable from this point on, so the participant list is built now, or
			// the running conference is kept.
			postBindToConferencingService();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			mConferenceService = null;
		}
	};


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mApp = (VoiceApplication)getApplication();
        VoicePlatform absPlatform = mApp.getPlatform();
        
        // Without a ZalberaPlatform the activity closes at once. No fields are set, so onDestroy
        // skips both the cursor close and the unbind.
        if(!(absPlatform instanceof ZalberaPlatform))
        {
        	// Nothing else in onCreate runs on this path, so the widgets and handlers stay unset.
        	finish();
        }
        else
        {
	        setContentView(R.layout.conference);
	        setTitle(getString(R.string.menu_conference));
	        
	        mPlatform = (ZalberaPlatform)absPlatform;
	
	        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	        // Without a stored value, the default is to call directly from this app.
	        mCallUsing = mPrefs.getString("pref_call_using", getString(R.string.call_directly));
	
	        mHandler = new Handler()
	        {
	            @Override
	            public void handleMessage(Message msg)
	            {
	            	handleServiceMessage(msg);
	            }
	        };
	        
	        mParticipantHandler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg) {
	        		handleParticipantMessage(msg);
        		}
	        };
	        
	        mConfControlButton = (Button)findViewById(R.id.conference_control);
	        // Start state until the service state is known; updateConferenceWidgets overwrites it
	        // later.
	        mConfControlButton.setTag(CONFERENCE_START);
	        mConfProgress = (ProgressBar) findViewById(R.id.confBusy);
	        
	        // Decoded once and reused for every row that has no contact photo.
	        mUnknownImage = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic);
	        
	        // Rows hold buttons; this keeps list item clicks and long-presses on the row itself.
	        getListView().setItemsCanFocus(false);
	        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					final TextView name = (TextView)v.findViewById(R.id.conf_name);
			            
					// Position 0 is never offered for removal, and removal is blocked while the
					// tag is CONFERENCE_END. The long-press is consumed in every case.
					if(position > 0 && !mConfControlButton.getTag().equals(CONFERENCE_END))
			        {
			            OVADialogUtil.create7_4_3_1Dialog(ConferenceActivity.this, new View.OnClickListener()
			            {
			                public void onClick(View v)
			                {
			                	// The row's database id comes from the tag that bindView sets on
			                	// the name view.
			                	mConferenceService.removeParticipant((Long)(name.getTag()));
                                refresh();
			                }
			            }, null);
			        }
			        return true;
				}
			});
	        
	        mConfControlButton.setOnClickListener(new View.OnClickListener()
	        {
	
				@Override
				public void onClick(View v)
				{
					// The connectivity check runs off the UI thread, with the button disabled
					// until its result is in.
					new AsyncTask<Void, Void, Boolean>()
				 			{
					 			@Override
					 			protected void onPreExecute()
					 			{
					 		        mConfControlButton.setEnabled(false);
					 		        mConfProgress.setVisibility(View.VISIBLE);
					 			}
				 
								@Override
								protected Boolean doInBackground(Void... params)
								{
									// Runs on the worker thread, since the reachability check can
									// block.
									return NetworkUtil.hasConnectionToInternet(ConferenceActivity.this);
								}
								
								@Override
				                protected void onPostExecute(Boolean result)
				                {
									// Re-enabled before branching; the start path can disable it
									// again through startConferance.
									mConfControlButton.setEnabled(true);
									mConfProgress.setVisibility(View.GONE);
									if (! result)
									{
										OVADialogUtil.create7_4_8Dialog(ConferenceActivity.this, null, null);
										
									}
									else
									{
										// START on the tag leads to starting a conference, with or
										// without the confirmation dialog; any other tag goes to
										// the end branch below.
										if(CONFERENCE_START.equals(mConfControlButton.getTag()))
										{
											// When the user ticked don't-tell-me earlier, the
											// conference starts at once with no dialog.
											boolean dontDisplayConfirmation = OVAPreferences.getBooleanPreference(
													ConferenceActivity.this,
													"pref_conference_dont_tell_me_next_time", false);
											
											if (dontDisplayConfirmation)
											{
												boolean success = handleConferenceControlClicked();
												
												// Shows End right away; startConferance's
												// onPostExecute later resets the look from the
												// service's real state.
												if(success) {
													mConfControlButton.setBackgroundResource(R.drawable.conf_end_button);
										            mConfControlButton.setTag(CONFERENCE_END);
										            mConfControlButton.setContentDescription(
					        			            		getString(R.string.conference_control_end));
												}
											}
											else
											{
												AlertDialog.Builder alert = new AlertDialog.Builder(ConferenceActivity.this);
    											final View view = getLayoutInflater().inflate(R.layout.dialog_layout, null);
    											alert.setCustomTitle(view);
    											
    											alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    							    		    	public void onClick(DialogInterface dialog, int id) {
    							    		    		// The checkbox lives in the custom title view
    							    		    		// inflated above.
    							    		    		CheckBox dontTellMeNextTime = (CheckBox) view.findViewById(R.id.dontTellMeCheckBox);
    							    		    		// Stores the checkbox state, so the next start can
    							    		    		// skip this dialog.
    							    		    		OVAPreferences.setBooleanPreference(ConferenceActivity.this, 
    							    		    			"pref_conference_dont_tell_me_next_time", 
    							    		    			dontTellMeNextTime.isChecked());	    		
    							    		    		dialog.dismiss();
    							    		    		
    							    		    		boolean success = handleConferenceControlClicked();
							    		    		
    							    		    		if(success) {
    							    		    			mConfControlButton.setBackgroundResource(R.drawable.conf_end_button);
    														mConfControlButton.setTag(CONFERENCE_END);
    														mConfControlButton.setContentDescription(
						    		    		                getString(R.string.conference_control_end));
    							    		    		}	    		    		
    							    		    	}
    					    		    	});
    											
    											alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    							    		    	public void onClick(DialogInterface dialog, int id) {
    							    		    		// Restores the start state, as if the click had not
    							    		    		// happened.
    							    		    		mConfControlButton.setEnabled(true);
    												    mConfControlButton.setTag(CONFERENCE_START);
    										            mConfProgress.setVisibility(View.GONE);
    										            dialog.dismiss();
    							    		    	}
    					    		    	});
    											
    											alert.show();
	    									} 
										}
										else
										{	
											// With an active conference this hands the end request
											// to a worker thread, which redraws the widgets when
											// done. If the service no longer reports a conference,
											// the call takes its start path instead, and a false
											// result returns the button to Start.
											boolean success = handleConferenceControlClicked();
											
											if(!success) {
												mConfControlButton.setBackgroundResource(R.drawable.conf_start_button);
									            mConfControlButton.setTag(CONFERENCE_START);
									            mConfControlButton.setContentDescription(
				        			            		getString(R.string.conference_control_start));
											}
							            }
									}
				                }	                
				            }.execute();
				}
	        });
           
	        mSpeakerButton = (ToggleButton)findViewById(R.id.speaker_toggle_button);
	        // Disabled until a conference is active; see updateConferenceWidgets.
	        mSpeakerButton.setVisibility(View.VISIBLE);
	        mSpeakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                // Switches audio routing in the Linphone manager directly; the choice is not
	                // kept by this activity.
	                if (isChecked)
	                    LinphoneManager.getInstance().routeAudioToSpeaker();
	                else
	                    LinphoneManager.getInstance().routeAudioToReceiver();
	            }
	        });
	        
	        // Runs before the bind. Binding is asynchronous, so the host address is normally set
	        // before onServiceConnected calls setupNewConference. With ask-me-every-time the
	        // choice comes later from a dialog, which calls setupNewConference itself.
	        pickHostNumber();
	        bindToConferencingService();
	        setupAddParticipant();
	        // Warns on entry when SIP is not registered; the screen stays open.
	        boolean registered = RegistrationStateController.isRegistered();
			if (!registered)
			{
				OVADialogUtil.create7_4_9Dialog(this, null, null);
			}
       }
    }
 
    /**
     * Adds a footer row to the list that opens a two-choice dialog, number or contact. It runs in
     * onCreate, before setupNewConference calls setListAdapter, since older Android list views
     * need footers added before the adapter is set.
     */
    public void setupAddParticipant(){
    	View footerView = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.conference_add_participant_footer, null);
		getListView().addFooterView(footerView);
		
		final CharSequence[] addParticipantBy = { getString(R.string.add_number), getString(R.string.add_contact) };

		footerView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// mParticipantCount includes the host and comes from the last refresh.
				if(mParticipantCount >= ConferenceActivity.MAX_PARTICIPANTS)
				{
					OVADialogUtil.create7_4_3_2Dialog(ConferenceActivity.this,
						null, null);
				}
				else
				{
					final AlertDialog.Builder builder_deviceType = new AlertDialog.Builder(v.getContext());
					builder_deviceType.setTitle(R.string.conf_add_part_title);
					
					builder_deviceType.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Index 1 is the second entry of addParticipantBy, the contact option.
							if(1 == checkedOption) {
								// Add contact from contacts
								Intent intent = new Intent(Intent.ACTION_PICK);
						        intent.setClass(mApp, OVAContactsActivity.class);
						        startActivityForResult(intent, PICK_CONTACT);
							} else {
								// Add contact from Number	
								if(checkedOption == 0) {
									Intent intent = new Intent(Intent.ACTION_PICK);
									intent.setClass(mApp, NumEntryActivity.class);
									startActivityForResult(intent, PICK_NUMBER);
								}
					    	}
					    }
					});
					
					builder_deviceType.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
					    	dialog.dismiss();
					    }
					});
					
					// Reset so an earlier dialog's choice does not carry over; the preselected
					// item matches this value.
					checkedOption = 0;
					builder_deviceType.setSingleChoiceItems(addParticipantBy, checkedOption, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							checkedOption=item;
						}
					});
			        
			        AlertDialog alert = builder_deviceType.create();
			        alert.show();
			    }
			}
		});
    }
    
    /**
     * BIND_AUTO_CREATE creates the service if needed. The return value only says the bind was
     * accepted; the binder itself arrives later in onServiceConnected.
     */
    private void bindToConferencingService()
	{
		boolean result = bindService(new Intent(this, ConferenceService.class),
							mConnection, Context.BIND_AUTO_CREATE);
		mServiceBound = result;
		
		if (!result)
		{
			Log.e("BTVoiceApps", "ERROR: Could not start conferencing service.");
		}
	}

	private void unbindFromConferencingService()
	{
		// Unbinding is done whenever the bind succeeded, whether or not the connection has
		// been delivered.
		if (mServiceBound)
		{
			mServiceBound = false;
			unbindService(mConnection);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// mCursor stays null if the service never connected or no host address was chosen.
		if(mCursor != null)
		{
			try {
				mCursor.close();
			} catch (Exception ex) {
				// We tried to close it.
				// Just swallow the exception
			}
		}
		
		// Runs after the cursor is closed, whether or not onServiceConnected was ever delivered.
		unbindFromConferencingService();
	}
	
	/**
	 * Returns true when a start or end request was launched, and false when a dialog was shown
	 * instead. With an active conference it ends it. Otherwise it checks, in order, that Wi-Fi or
	 * mobile data is up; then, for direct SIP calls only, that calling off Wi-Fi is allowed or
	 * Wi-Fi is present, and that SIP is registered. Calls placed through another device skip the
	 * last two checks.
	 */
	private boolean handleConferenceControlClicked()
	{	
		boolean result = false;
		// Toggle conference state
		if (ConferenceService.isConferenceActive())
		{
			new Thread() {
	    		public void run() {
	    			// endConference is kept off the UI thread; the widgets are then redrawn back
	    			// on it.
	    			mConferenceService.endConference();
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					updateConferenceWidgets();
	    				}
	    			});
	            }
	        }.start();
			result = true;
		}
		else
		{
			boolean registered = RegistrationStateController.isRegistered();
			// True when sip_availability is "Always"; when false, direct calls need Wi-Fi.
			boolean threeGCalling = Preferences.getStringPreference(this, "sip_availability", "Always").equals("Always");
			String callingPref = Preferences.getStringPreference(this, "pref_call_using", getString(R.string.call_directly));				
			String callDirectly = getString(R.string.call_directly);
			// True when the user calls directly from this app rather than through another device.
			boolean sipCall = callDirectly.equals(callingPref);
			
			if (! NetworkUtil.isWifiNetworkAvailable(this) && ! NetworkUtil.is3GNetworkAvailable(this))
			{
				OVADialogUtil.create7_4_8Dialog(this, null, null);
			}			
			else if (sipCall)
			{
				if (! threeGCalling && ! NetworkUtil.isWifiNetworkAvailable(this))
				{
					OVADialogUtil.create7_4_9aDialog(this, null, null);
				}
				else 
				{
					if (! registered)
					{
						OVADialogUtil.create7_4_9Dialog(this, null, null);
					}
					else
					{
						startConferance();
						result = true;
					}
				}
			}  
			else 
			{
				startConferance();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Starts the conference on a background thread and waits for the service. The loop runs while
	 * timer goes from 1 to 9: nine passes of one second each, so about nine seconds at most. A
	 * service message clears mWaitForConferenceToStart and ends the wait within a second.
	 */
	private void startConferance() {
		new AsyncTask<Void, Integer, Void>()
		{
			@Override
			protected void onPreExecute()
			{
		        mConfControlButton.setEnabled(false);
		        mConfProgress.setVisibility(View.VISIBLE);
			}
		
			@Override
			protected Void doInBackground(Void... arg0)
			{
				int timer = 1;
		        
				mWaitForConferenceToStart = true;
				// The service posts its results to mHandler, and handling any of them clears
				// mWaitForConferenceToStart.
				mConferenceService.startConference(mHandler);
				
				// Poll until the service reports back or the wait times out
				while (timer++ < 10 && mWaitForConferenceToStart)
				{
					// A progress call with no values just triggers onProgressUpdate, which redraws
					// the widgets from the service state once a second.
					publishProgress((Integer[]) null);
					SystemClock.sleep(1000);
				}
				
				return (Void) null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				updateConferenceWidgets();
			}

			@Override
            protected void onPostExecute(Void result)
            {
				mConfControlButton.setEnabled(true);
	            // INVISIBLE rather than GONE; refresh treats anything other than VISIBLE as not
	            // busy.
	            mConfProgress.setVisibility(View.INVISIBLE);
	            updateConferenceWidgets();
            }
            
		}.execute();
	}
	
	private void postBindToConferencingService()
	{
		// The conference state lives in the service, so the screen may be reopened while a
		// conference is still running.
		if (ConferenceService.isConferenceActive())
		{
			continueExistingConference();
		}
		else
		{
			setupNewConference();
		}
	}
	
	/**
	 * Sets each control from ConferenceService.isConferenceActive(): the button's look, tag and
	 * description, the speaker toggle and the add-participant widget. It then requeries the list.
	 */
	private void updateConferenceWidgets()
	{
		if (ConferenceService.isConferenceActive())
		{
            mConfControlButton.setBackgroundResource(R.drawable.conf_end_button);
            mConfControlButton.setTag(CONFERENCE_END);
            mConfControlButton.setContentDescription(
            		getString(R.string.conference_control_end));
		}
		else
		{
            mConfControlButton.setBackgroundResource(R.drawable.conf_start_button);
            mConfControlButton.setTag(CONFERENCE_START);
            mConfControlButton.setContentDescription(
            		getString(R.string.conference_control_start));
		}
		
		// Keeps the user's speaker choice during a conference and clears it otherwise. Unchecking
		// fires the listener above, which routes audio back to the receiver.
		mSpeakerButton.setChecked(ConferenceService.isConferenceActive() ? mSpeakerButton.isChecked() : false);
		mSpeakerButton.setEnabled(ConferenceService.isConferenceActive());
        
        View addConferenceWidget = findViewById(R.id.add_participant_widget);
        
        if (ConferenceService.isConferenceActive())
        {
        	// New participants can't be added while a conference runs.
        	addConferenceWidget.setVisibility(View.GONE);        	
        }
        else
        {
        	addConferenceWidget.setVisibility(View.VISIBLE);        	
        }
        
        refresh();   
	}

	private void continueExistingConference()
	{
		Log.d("BTVoiceApps", "*** CONTINUING EXISTING CONFERENCE");
	}

	/**
	 * Rebuilds the participant list from scratch: it clears the service's stored participants,
	 * adds the host and attaches a cursor adapter. It is skipped while mHostNumber is null, for
	 * example when no device matched in pickHostNumber or the device dialog has not been answered.
	 */
	private void setupNewConference()
	{
		if (mHostNumber != null)
        {
	        // A new pending map, so no leftover legs from an earlier conference keep buttons
	        // disabled.
	        mParticipantsBeingUpdated = new HashMap<String, Participant>();
	        
	        mConferenceService.removeAllConfParticipants();
	         
	        final Participant me = new Participant();
	        
            me.setContactName(getString(R.string.conf_myself));
            me.setContactNumber(mHostNumber);
            me.setHost(true);
            // -1 marks no photo; bindView shows the placeholder for it.
            me.setPhotoId(-1);
             
            String callerId = Preferences.getStringPreference(getApplicationContext(),
	    			 "mobileAppPresentationNumber", "");
	    	
	    	// Strips the tel: scheme so the number can be formatted and looked up among the
	    	// Android contacts.
	    	callerId = callerId.replace("tel:", "");
	    	String phLookup = PhoneNumberUtils.formatNumber(callerId);

	    	LocalAndroidContact lContact = ContactManager.getInstance().getAndroidContact(this, phLookup);
	    	// A contact with an empty type counts as no match. Otherwise the host row takes that
	    	// contact's display name and id.
	    	if (lContact != null && !lContact.getType().equals(""))
	    	{
	    		Cursor cursor = null;
	    			 
	    		try {
	    			// The lookup is by name, so the first row of the cursor supplies the id.
	    			cursor = ContactManager.getInstance().getContactsCursor(this, lContact.getName(), false);
	
	    			if (cursor.moveToFirst())
	    			{
	    				Long cid = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	    				String cname = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    				me.setContactName(cname);
	    				// The contact id is stored as the photo id; bindView passes it to
	    				// getLocalContactPhoto.
	    				me.setPhotoId(cid);
	    			}
	    		}
	    		catch (Exception excp) {}
	    		finally {
	    			if (cursor != null)
	    			{
	    				cursor.close();
	    			}
	    		}
	    	}
      
            // The host goes into the service before the cursor is opened, so the first query
            // already includes the host's row.
            mConferenceService.addParticipant(me);
            
            mCursor = mPlatform.getZalberaDBAdapter().getConfParticipants();
            // The adapter's row buttons post to mParticipantHandler, not to the service handler.
            mAdapter = new ConferenceCursorAdapter(this, mCursor, mParticipantHandler);
           
            setListAdapter(mAdapter);

        }
	}
	
	/**
	 * Creates the adapter on first use while holding a lock on the ZalberaDBAdapter class, so two
	 * threads calling at once on the same activity get a single instance.
	 */
	public ZalberaDBAdapter getZalberaDBAdapter()
	{
		synchronized(ZalberaDBAdapter.class)
		{
			if(zalberaDBAdapter == null)
			{
				zalberaDBAdapter = new ZalberaDBAdapter(this);
			}
			
			return zalberaDBAdapter;
		}
	}
	
	/**
	 * Binds each participant row from the cursor: name and number, the host label, the photo, and
	 * mute and end buttons that post PARTICIPANT_ACTION_* messages carrying the row's Participant.
	 */
	class ConferenceCursorAdapter extends CursorAdapter
    {
        private LayoutInflater mInflater;
        /**
         * Hides the activity's mHandler inside this class; here it is the participant handler
         * passed to the constructor.
         */
        private Handler mHandler;

        public ConferenceCursorAdapter(Context context, Cursor c, Handler handler)
        {
            super(context, c);
            this.mInflater = LayoutInflater.from(context);
            this.mHandler = handler;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final Participant p = new Participant(cursor);
            // A row with a request in flight gets disabled buttons below.
            final boolean participantIsUpdating = mParticipantsBeingUpdated.containsKey(p.getLegId());
            
	        TextView name = (TextView)view.findViewById(R.id.conf_name);
	        TextView tel =(TextView)view.findViewById(R.id.conf_tel);
	        ToggleButton muted = (ToggleButton)view.findViewById(R.id.conf_mute);
	        Button end = (Button)view.findViewById(R.id.conf_end_call);
	        ImageView contactPhoto = (ImageView)view.findViewById(R.id.conf_img);
	
	        // Without a name, the formatted number is the main line and the second line is empty.
	        if(p.getContactName() != null && !p.getContactName().equals(""))
	        {
	        	name.setText(p.getContactName());
	        	tel.setText(p.getContactNumberFormatted());
	        }
	        else
	        {	
	        	name.setText(p.getContactNumberFormatted());
	        	tel.setText("");
	        }
	        
	        if(p.isHost())
	        {
	        	// The host row shows the host label instead of the number.
	        	tel.setText(mHostText != null? mHostText : "");
	        }
	        
	        // Database id, read back by the long-press removal.
	        name.setTag(Long.valueOf(p.getId()));
	        
	        // Row views are recycled, so old listeners are cleared first; disabled rows then keep
	        // none.
	        muted.setOnClickListener(null);
            end.setOnClickListener(null);
	        
	        if(p.isHost())
	        {
	        	end.setVisibility(View.INVISIBLE);
	        }
	        else
	        {
	        	end.setVisibility(View.VISIBLE);
	        }
	        
	        // Buttons are disabled while the call has no status, is terminated, or has a request
	        // pending.
	        if(p.getStatus() == null 
	        || p.getStatus().length() < 1
	        || Call.Status.TERMINATED.toString().equals(p.getStatus())
	        || participantIsUpdating)
	        {
	        	muted.setEnabled(false);
            	end.setEnabled(false);
	        }
	        else
	        {
	        	muted.setEnabled(true);
            	end.setEnabled(true);
                
                // Set from the stored state on each bind, so after a refresh the toggle shows what
                // the database holds.
                muted.setChecked(p.isMuted());
	            muted.setOnClickListener(new View.OnClickListener() 
	            {
                    public void onClick(View v)
                    {
                        // Prevent further widget clicks until this update has completed
                        v.setEnabled(false);
	            		// The Participant built in this bind travels in msg.obj to
	            		// handleParticipantMessage.
	            		Message msg = mHandler.obtainMessage(PARTICIPANT_ACTION_MUTE, p);
	            		mHandler.sendMessage(msg);
	            	}
	            }); 
	            
	            end.setOnClickListener(new View.OnClickListener() 
	            {
	            	public void onClick(View v)
                    {
	            		Message msg = mHandler.obtainMessage(PARTICIPANT_ACTION_END, p);
	            		mHandler.sendMessage(msg);
	            	}
	            });
	        }
	        
	        // A missing photo falls back to the placeholder, the same as photo id -1.
	        if (p.getPhotoId() != -1)
        	{
        		byte[] photo = null;
        		
        		photo = ContactManager.getInstance().getLocalContactPhoto(mApp, p.getPhotoId());
 
        		if (photo == null)
        		{
        			contactPhoto.setImageBitmap(mUnknownImage);
        		}
        		else 
        		{
        			// Decodes the whole returned byte array as the bitmap.
        			contactPhoto.setImageBitmap(BitmapFactory.decodeByteArray(photo,0,photo.length));
        		}
        	}
            else
            {
            	contactPhoto.setImageBitmap(mUnknownImage);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return mInflater.inflate(R.layout.conference_cell, parent, false);
        }
    }
	
	/**
	 * Requeries the participant cursor, recounts the rows and notifies the adapter. It returns at
	 * once until setupNewConference has opened the cursor.
	 */
	private void refresh()
	{	
		if (mCursor == null)
		{
			return;
		}
		mCursor.requery();
		mParticipantCount = mCursor.getCount();
		
		// The button keeps its state during a conference (tag not START) or while busy. Otherwise
		// Start is enabled only with at least two rows: with the host alone the count is 1 and the
		// button is disabled, and after one add the count is 2 and it is enabled.
		if (!CONFERENCE_START.equals(mConfControlButton.getTag()) || mConfProgress.getVisibility() == View.VISIBLE)
		{
			// nothing to do
			// preserve the state whatever it is
		}
		else
		{
			mConfControlButton.setEnabled(mParticipantCount > 1);
		}
		mAdapter.notifyDataSetChanged();
		
		// Adds the observer once per adapter instance, however often refresh runs.
		if (mObservedAdapter != mAdapter)
		{
		mObservedAdapter = mAdapter;
		mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void	onChanged()
            {
            	super.onChanged();
            	
            }
           
            @Override
            public void onInvalidated()
            {
                // On invalidation the cursor is requeried if it is still open, so the list fills
                // again.
                if (mCursor != null && !mCursor.isClosed())
                {
                	mCursor.requery();
                }
                
                super.onInvalidated();
            }
        });
		}
	}
	
	/**
	 * Both pickers return a name extra, a photo id extra and a data URI.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK && data != null)
        {
        	if (requestCode == PICK_CONTACT || requestCode == PICK_NUMBER)
            {
	        	final Participant newParticipant = new Participant();
	        	newParticipant.setContactName(data.getStringExtra(ContactsActivity.EXTRA_NAME));
	        	
	        	String targetUri = data.getDataString();
	        	
	        	// Bare numbers go through the preprocessor and gain a tel: scheme, while tel: and
	        	// sip: URIs are kept as they are. A null URI is stored as null.
	        	if (targetUri != null && 
	        		!targetUri.startsWith("tel:") &&
	        		!targetUri.startsWith("sip:"))
	        	{
	        		OVACallHandlerPreprocessor preprocessor = new OVACallHandlerPreprocessor();

		            targetUri = preprocessor.preprocessPhoneNumber(this, targetUri);
		            
		            targetUri = "tel:" + targetUri;
	        	}
	        	
	        	newParticipant.setContactNumber(targetUri);
	            newParticipant.setHost(false);
	            newParticipant.setPhotoId(data.getLongExtra(ContactsActivity.EXTRA_PHOTO_ID, -1));
	            
	        	// A result below 1 from addParticipant shows an error naming the number; otherwise
	        	// the list refreshes and mParticipantCount grows.
	        	if (mConferenceService.addParticipant(newParticipant) < 1)
                {
                	OVADialogUtil.create7_4_2_3Dialog(this,
                		newParticipant.getContactNumberFormatted(), 
                		null, null);
                }
                else
                {
                	refresh();
                }
            }
        }
        
        // Passed on for every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Any service message ends the start wait. As handled here, code 3 means the conference ended,
	 * code 4 means an error and shows a dialog, code 1 is a conference status update and code 2 is
	 * a participant update. For code 2 the Participant's leg id is dropped from the pending map.
	 * The list refreshes after each message.
	 */
	private void handleServiceMessage( Message msg)
	{
		Log.d("BTVoiceApps", "*** Received conference update: " + msg);
		
		mWaitForConferenceToStart = false;
		
		if (msg.what == 3)
		{
			Log.d("BTVoiceApps", "*** CONFERENCE ENDED");
			updateConferenceWidgets();
		}
		else if (msg.what == 4)
		{
			Log.d("BTVoiceApps", "*** CONFERENCE ERROR OCCURRED");
	        showDialog(DIALOG_CONFERENCE_ERROR);
			updateConferenceWidgets();	
		}
		else if (msg.what == 1)
		{
			Log.d("BTVoiceApps", "*** CONFERENCE STATUS UPDATED : " + msg.obj);
		}
		else if (msg.what == 2)
		{
			Log.d("BTVoiceApps", "*** PARTICIPANT STATUS UPDATED : " + msg.obj);
			Participant p = (Participant) msg.obj;
			if (p != null)
			{
				// That row's buttons come back on the refresh below.
				mParticipantsBeingUpdated.remove(p.getLegId());
			}
			
		}
		refresh();
	}
	
	/**
	 * Marks the participant pending before the request starts, so the next bind shows its buttons
	 * disabled. Each service call runs on its own new thread and reports back to mHandler, whose
	 * participant update clears the mark.
	 */
	private void handleParticipantMessage( Message msg)
	{	
		final Participant participant = (Participant) msg.obj;
		int action = msg.what;
		
		if (action == PARTICIPANT_ACTION_END)
        {
			mParticipantsBeingUpdated.put(participant.getLegId(), participant);
			new Thread() {
	    		public void run() {
	    			mConferenceService.endParticipant(participant, mHandler);
	    		}
	        }.start();
        }
		else if (action == PARTICIPANT_ACTION_MUTE)
		{
			mParticipantsBeingUpdated.put(participant.getLegId(), participant);
			new Thread() {
	    		public void run() {
	    			mConferenceService.muteParticipant(participant, mHandler);
	    		}
	        }.start();
		}
	}
	
	/**
	 * Sets mHostNumber and mHostText from the call-using preference. Calling directly uses sip:
	 * plus the stored username. Ask-me-every-time opens a device chooser whose choice sets both
	 * fields and calls setupNewConference. Any other value is matched against the platform's
	 * devices.
	 */
	private void pickHostNumber()
	{  
		if (mApp.getString(R.string.call_directly).equals(mCallUsing))
        {
			mHostNumber = "sip:" + mPrefs.getString("pref_username_key", "");
			mHostText = mApp.getString(R.string.ova_my_mobile_app);
        }
        else if (mApp.getString(R.string.ask_me_everytime).equals(mCallUsing))
        {
        	CallUsingDialogBuilder builder = new CallUsingDialogBuilder(this, 
        			mApp.getString(R.string.ova_conf_device_select_title),
        			mApp.getString(R.string.ova_conf_call_button_title), false)
        	{
        		public void handleClicked(Device device)
        		{    
        			// A direct-call choice in the chooser gives the same host address as the first
        			// branch.
        			if (isCallDirectly())
        			{	
        				ConferenceActivity.this.mHostNumber = "sip:" + ConferenceActivity.this.mPrefs.getString("pref_username_key", "");
        				ConferenceActivity.this.mHostText = ConferenceActivity.this.mApp.getString(R.string.ova_my_mobile_app);
        			}
        			else
        			{
        				ConferenceActivity.this.mHostNumber = device.getAddress();
        				ConferenceActivity.this.mHostText = device.getDescription();
        			}
        			
        			ConferenceActivity.this.setupNewConference();
        		}      			
        	};
        			
        	AlertDialog alert = builder.create();
			alert.show();
        }
        else
        {	
        	String callDevice = Preferences.getStringPreference(getApplicationContext(), "pref_call_using", "");

			ObjectCursor<Device> devices = mApp.getPlatform().getDevices();
			for (Device device : devices.makeList())
			{
				// The match is by substring after stripping tel:. When several devices match, the
				// last one wins; with none, mHostNumber stays null and no conference is set up.
				if (device.getAddress().contains(callDevice.replace("tel:", "")))
				{
					mHostNumber = device.getAddress();
					mHostText = device.getDescription();    
				}
			} 
			// The list is already built, so the device cursor can be closed here.
			devices.close();
        }
	}
    
    @Override
	public void onBackPressed()
	{   
    	if (mConferenceService != null && 
    		ConferenceService.isConferenceActive())
    	{
            // If there's still an active conference, tell the user to end
            // the conference first so the Conference screen isn't around anymore.
    		AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.conference_back_pressed_title)
            .setMessage(R.string.conference_back_pressed_active_message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                }).create();
    		
    	    dialog.show();
        }
    	else if (mParticipantCount > 1)
    	{
    		// If the user has added participants,
    		// show a dialog asking if they really want to go back.
    		OVADialogUtil.create7_4_6Dialog(this, new View.OnClickListener()
    		{
	            public void onClick(View v)
	            {
	            	// Uses the superclass handler, so this override's checks don't run again.
	            	ConferenceActivity.super.onBackPressed();
	            }
	        }, null);    		
    	}
    	else
    	{	
    		// Nothing special, do the usual.
    		super.onBackPressed();
    	}
    }
    
    /**
     * Opens the incoming-call screen when Linphone has an incoming call waiting as this screen
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
        	LinphoneCall pendingCall = LinphoneManager.getInstance().getPendingIncomingCall();
        	if(pendingCall != null) {
        		startIncomingCallActivity();
        	}
        } catch (Exception ex) {
        	// Any problem retrieving the pending call would otherwise crash the application
        	Log.e("BTVoiceApps", "Not able to check if there is a pending incoming call in Conference Activity", ex);
        }
    }
    
    private void startIncomingCallActivity() {
        Intent intent = new Intent().setClass(this, IncomingCallActivity.class);
        startActivity(intent);
    }
    
    /**
     * Builds the dialogs for showDialog ids; an id with no case returns null.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case DIALOG_NO_NETWORK_AVAILABLE: 
				dialog = OVAErrorDialogs.noNetworkConnectionDialog(this);
				break;
				
			case DIALOG_CONFERENCE_ERROR:
				dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.conference_error_title)
	            .setMessage(R.string.conference_error_body)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setPositiveButton(R.string.btn_ok,
	                new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int whichButton)
	                    {
	                        // Dismissing throws IllegalArgumentException if the dialog's window is
	                        // already detached; that case is ignored.
	                        try
	                        {
	                            dialog.dismiss();
	                        }
	                        catch (IllegalArgumentException ex){}
	                    }
	                }).create();
				
				break;
				
			case DIALOG_SIP_NOT_REGISTERED:
				dialog = OVAErrorDialogs.sipNotRegisteredDialog(this);
				break;
			case DIALOG_MOBILE_DATA_OFF:
				// Uses a shared dialog built by CallHandlerPreprocessor.
				dialog = CallHandlerPreprocessor.turnOnMobileDataDialog(this);
				break;
		}
		
		return dialog;
	}    
}
