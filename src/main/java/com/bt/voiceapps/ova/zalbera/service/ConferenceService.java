/*
 * Runs a conference call on the Zalbera platform for the participants stored in the local
 * database, and reports its progress to a caller-supplied Handler using the WHAT_* codes.
 * startConference reads the participants, creates the conference through ConferenceManager and
 * starts a background thread that runs monitorConference. Every two seconds that loop refreshes
 * the conference, reports status changes and checks each participant's call leg through
 * monitorParticipants, which updates database rows and notifies the handler. The static
 * mConferenceActive flag is shared by the starter, the poll loop, endConference and
 * isConferenceActive; clearing it stops the loop at its next check. The other public methods edit
 * participant rows, or hang up or mute a single leg by its stored leg id.
 */
package com.bt.voiceapps.ova.zalbera.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.linphone.LinphoneFacade;
import com.bt.voiceapps.ova.zalbera.ZalberaPlatform;
import com.bt.voiceapps.ova.zalbera.model.Participant;
import com.zalbera.Session;
import com.zalbera.calls.CallHandler;
import com.zalbera.calls.CallManager;
import com.zalbera.calls.ConferenceHandler;
import com.zalbera.calls.ConferenceManager;
import com.zalbera.rest.GatewayTimeoutException;
import com.zalbera.rest.PlatformException;
import com.zalbera.schema.Call;
import com.zalbera.schema.Conference;
import com.zalbera.schema.ConferenceParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.linphone.core.LinphoneCall;

public class ConferenceService extends Service {

	/**
	 * Message codes sent to the handler. STATUS_UPDATE carries the new Conference.Status in obj.
	 * PARTICIPANT_STATUS_UPDATE carries the changed Participant when the poll loop sends it, and
	 * no object when endParticipant or muteParticipant send it.
	 */
	public static final int WHAT_CONFERENCE_STATUS_UPDATE = 1;
	public static final int WHAT_PARTICIPANT_STATUS_UPDATE = 2;
	public static final int WHAT_CONFERENCE_ENDED = 3;
	public static final int WHAT_CONFERENCE_ERROR = 4;

	/**
	 * Static, so it is shared across instances and threads. It is set only after the conference is
	 * created, and cleared by endConference, by a monitor failure and at the end of the poll loop.
	 */
	private static boolean mConferenceActive = false;

	/**
	 * These settings are passed unchanged, in this order, to createConference: PIN, FOIL_PROMPT
	 * and FOIL_TIMEOUT for the foil step, the media paths for greeting, hold and tones, and
	 * RING_TIMEOUT for dialling.
	 */
	private static String PIN = "1";
	private static String FOIL_PROMPT = "/media/ova_bt_com/conference/conf-getpin-2";
	private static String HOST_GREETING = "/media/ova_bt_com/conference/conf-userswilljoin";
	private static String HOLD_MUSIC = "/media/ova_bt_com/conference/insensatez";
	private static String JOIN_TONE = "/media/ova_bt_com/conference/ascending-2tone";
	private static String LEAVE_TONE = "/media/ova_bt_com/conference/descending-2tone";
	private static int FOIL_TIMEOUT = 30000;
	private static int RING_TIMEOUT = 30000;

	/**
	 * Pause between poll passes, and also after a gateway timeout; SystemClock.sleep takes
	 * milliseconds.
	 */
	private static final long POLL_INTERVAL_MILLIS = 2000;

	private ZalberaPlatform mApp;
	/**
	 * Unique conference reference built in startConference.
	 */
	private String mRef;
	private ConferenceHandler mConferenceHandler;

	/**
	 * Set by setupParticipants from the row marked as host; the other rows fill both lists in the
	 * same order.
	 */
	private Participant mHost;
	private List<Participant> mParticipants;
	private List<String> mParticipantUris;

	/**
	 * Gives clients in the same process a direct reference to this service.
	 */
	public class LocalBinder extends Binder {
		public ConferenceService getService() {
			return ConferenceService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application must be a VoiceApplication whose platform is a ZalberaPlatform;
		// otherwise these casts throw ClassCastException.
		VoiceApplication app = (VoiceApplication) getApplication();
		mApp = (ZalberaPlatform) app.getPlatform();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; the intent itself
		// is ignored.
		return Service.START_STICKY;
	}

	/** Bind this service to context */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** The service binder */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * @param handler
	 *            Is an instance of {@link Handler} that will be notified of
	 *            changes to the conference status.
	 */
	public void startConference(final Handler handler) {

		// map out participants
		setupParticipants();
		
		// mRef joins the host's contact name and the current time in milliseconds, e.g.
		// "android_Host_1700000000000". This line is outside the try below, so an exception here
		// goes to the caller rather than the handler; if no row is a host, mHost is null or left
		// over from a previous call.
		ConferenceManager cm = new ConferenceManager(ZalberaPlatform.getSession());
		mRef = String.format("android_%1$s_%2$s", mHost.getContactName(), System.currentTimeMillis());

		try {

			//////////
			// Create the conference
			
			// Get this user's presentation number
			String purposeDevice = this.mApp.getUser().getPresentationNumber();
			if (purposeDevice == null) {
				// An error message is sent to the handler on this path, and no monitor thread
				// starts.
				Log.e("BTVoiceApps", "Source uri is null.");
				handler.sendMessage(handler.obtainMessage(ConferenceService.WHAT_CONFERENCE_ERROR));
			} else {
				Log.i("BTVoiceApps", "*** Creating conference :" + mRef + ":" + mHost.getContactNumber() + ":" + mParticipantUris + ":tel:" + purposeDevice);
				
				// The flag stays false during creation, so a failed creation leaves
				// isConferenceActive false.
				mConferenceActive = false;
				mConferenceHandler = cm.createConference(mRef, mHost.getContactNumber(), mParticipantUris, "tel:" + purposeDevice, 
						RING_TIMEOUT, 
						HOST_GREETING, 
						FOIL_PROMPT, PIN, FOIL_TIMEOUT, 
						HOLD_MUSIC, 
						JOIN_TONE,
						LEAVE_TONE);
				
				// Check the conference status in a background thread and
				// notify back to the handler when the status changes.
				if (mConferenceHandler == null) {
					// Caught by the outer catch, which logs the error and sends
					// WHAT_CONFERENCE_ERROR.
					throw(new RuntimeException("Conference handler is null, could not create conference."));
				}
				mConferenceActive = true;
				// Polling runs off the calling thread because every pass makes network calls and
				// sleeps; the Handler delivers the messages on its own looper.
				new Thread() {
					public void run() {
						try {
							monitorConference(handler);
						} catch (Exception e) {
							Log.e("BTVoiceApps", "Exception while monitoring conference status.", e);
							// When monitoring fails, the conference is torn down and the handler
							// gets WHAT_CONFERENCE_ERROR instead of WHAT_CONFERENCE_ENDED.
							mConferenceActive = false;
							try {
								endConference();
							} catch (Exception e2) {
								Log.e("BTVoiceApps", "Exception while ending conference.", e2);
							}
							handler.sendMessage(handler.obtainMessage(WHAT_CONFERENCE_ERROR));
						}
					};
				}.start();

			}
		} catch (Exception e) {
			Log.e("BTVoiceApps", "*** Could not create conference:" + mRef, e);
			Message msg = handler.obtainMessage(ConferenceService.WHAT_CONFERENCE_ERROR);
			handler.sendMessage(msg);
		}

	}

	private void monitorConference(Handler handler) {
		
		// Check conference status
		boolean keepPolling = true;
		// Baseline status, so the first pass reports only a change made since creation.
		Conference.Status status = mConferenceHandler.getStatus();
		HashMap<String, ConferenceParticipant.Status> participantsStatus = new HashMap<String, ConferenceParticipant.Status>();
		
		while (keepPolling && mConferenceActive) {
			
			try {
				// Refreshing first makes the status and participant reads below reflect the latest
				// server state.
				mConferenceHandler.refresh();
			} catch (GatewayTimeoutException e) {
				// A timeout says nothing about the conference, so one slow reply does not end it.
				Log.w("BTVoiceApps", "Timeout refreshing conference; polling again.", e);
				SystemClock.sleep(POLL_INTERVAL_MILLIS);
				continue;
			}

			status = monitorStatus(status, handler);

			// On FAILED the legs are logged, but the participant check below still runs once
			// before the loop exits.
			if (status == Conference.Status.FAILED) {
				dumpDetailedParticipantStatus();
				keepPolling = false;
			}

			// Get status for each participant
			int activeParticipants = monitorParticipants(participantsStatus, handler);

			// PENDING participants count as active, so a conference that is still dialling is not
			// ended; e.g. a connected host plus two pending invitees gives 3. Once only the host
			// remains, the count is 1 and every remaining leg is hung up.
			if (activeParticipants <= 1) {
				endConference();
				keepPolling = false;
			}
			SystemClock.sleep(POLL_INTERVAL_MILLIS);
		}
		
		// The conference has ended.  Signal back to the handler
		mConferenceActive = false;
		// Runs whether the loop ended here, through endConference or because the flag was cleared
		// elsewhere; the database rows are reset again even if endConference already did it.
		mApp.getZalberaDBAdapter().resetAllParticipants();
		Message msg = handler.obtainMessage(WHAT_CONFERENCE_ENDED);
		handler.sendMessage(msg);
	}

	/**
	 * Returns the fresh status and sends an update only when it differs from the previous value
	 * passed in.
	 */
	private Conference.Status monitorStatus(Conference.Status status, Handler handler) {
		Conference.Status confStatus = mConferenceHandler.getStatus();
		Log.d("BTVoiceApps", "*** Conference status is now: " + confStatus);
		if (confStatus != status) {
			// Conference status changed, notify the handler
			Message msg = handler.obtainMessage(WHAT_CONFERENCE_STATUS_UPDATE);
			msg.obj = confStatus;
			handler.sendMessage(msg);
		}
		return confStatus;
	}

	/**
	 * Logs each participant's status and call URI. The call id is the last path segment of the
	 * URI, e.g. ".../calls/abc" gives "abc".
	 */
	private void dumpDetailedParticipantStatus() {
		Session session = ZalberaPlatform.getSession();
		CallManager cm = new CallManager(session);
		List<ConferenceParticipant> participants = mConferenceHandler.getParticipants();
		for (int i = 0; i < participants.size(); i++) {
			ConferenceParticipant participant = participants.get(i);
			Log.d("BTVoiceApps", "*** Participant: " + participant + ", status=" + participant.getStatus() + ", CALLURI=" + participant.getCallURI());
			if (participant.getCallURI() != null) {
				String[] parts = participant.getCallURI().split("/");
				String callId = parts[parts.length - 1];
				cm.getCall(callId);
			}
		}
	}

	/**
	 * A participant counts as active if it is PENDING, or if it has a call URI and its leg
	 * refreshes with a status other than TERMINATED. Participants with no call URI, or whose leg
	 * has a null status, are not counted.
	 */
	private int monitorParticipants(HashMap<String, ConferenceParticipant.Status> participantsStatus, Handler handler) {
		
		Log.d("BTVoiceApps", "*** Monitoring each participant status");
		int numberActiveParticipants = 0;
		CallManager cm = new CallManager(ZalberaPlatform.getSession());

		List<ConferenceParticipant> participants = mConferenceHandler.getParticipants();
		for (int i = 0; i < participants.size(); i++) {

			boolean updated = false;
			ConferenceParticipant participant = participants.get(i);
			
			if (participant.getStatus() == ConferenceParticipant.Status.PENDING) {
				numberActiveParticipants++;
			} else {

				JSONObject participantJson = participant.getJson();
				// The call URI is read from the raw JSON here, not through getCallURI.
				String callUri = (String) participantJson.get("callURI");
				if (callUri != null && !"".equals(callUri)) {
					String[] parts = callUri.split("/");
					String callId = parts[parts.length - 1];
					boolean isParticipantActive = false;

					try
					{
						// Get the status of the call
						CallHandler ch = cm.getCall(callId);
						ch.refresh();
						
						if (ch.getStatus() != null) {
	
							// Get the corresponding DB record and check whether the status or the muted state has changed.
							Participant p = mApp.getZalberaDBAdapter().getConfParticipant(ch.getTargetURI());
							String callState = ch.getStatus().toString();
							Call.Mode muteState = ch.getMode();
							
							// If the status is unchanged, only the mute flag is synced when it
							// disagrees with the leg mode, e.g. mode MUTE with isMuted false sets
							// it to true. If the status changed, status, leg id and mute are all
							// stored; the leg id is what endParticipant and muteParticipant later
							// use.
							if (p.getStatus() != null && p.getStatus().equals(callState)) {
								// If the call status was unchanged, it may be that the participant has been muted.
								if ((muteState == Call.Mode.TALK && p.isMuted()) || (muteState == Call.Mode.MUTE && !p.isMuted())) { 
									p.setMuted(!p.isMuted());
									updated = true;
								}
							} else {
								p.setStatus(callState);
								p.setLegId(callId);
								p.setMuted(muteState == Call.Mode.MUTE);
								updated = true;
							}
							
							// Update DB to reflect status change
							if (updated) {
								// Writes and notifies only on a change, so the handler is not
								// messaged on every two-second pass.
								mApp.getZalberaDBAdapter().updateConfParticipant(p);
								Message msg = handler.obtainMessage(WHAT_PARTICIPANT_STATUS_UPDATE, p);
								handler.sendMessage(msg);
							}
		
							// Handle participants that have been disconnected.
							if (ch.getStatus() == Call.Status.TERMINATED) {
								isParticipantActive = false;
							} else {
								isParticipantActive = true;
							}
						}
						
					} catch (GatewayTimeoutException e) {
						Log.e("BTVoiceApps", "Unexpected exception occurred.  Counting participant as ACTIVE.", e);
						isParticipantActive = true;
					} catch (PlatformException e) {
						Log.e("BTVoiceApps", "Platform exception. Counting participant as inactive.", e);
						isParticipantActive = false;
					} catch (Exception e) {
						Log.e("BTVoiceApps", "Unexpected exception occurred.  Counting participant as INACTIVE.", e);
						isParticipantActive = false;
					}
					
					if (isParticipantActive) {
						numberActiveParticipants++;
					}
				}
			}
		}
		return numberActiveParticipants;
	}

	/**
	 * Rows are reset and the flag cleared before any hangup, so the poll loop stops even if
	 * hangups fail. Each leg is hung up separately; a failure is logged and that leg is skipped.
	 */
	public void endConference() {
		mApp.getZalberaDBAdapter().resetAllParticipants();
		mConferenceActive = false;
		if (mConferenceHandler != null) {

				Session session = ZalberaPlatform.getSession();
				CallManager cm = new CallManager(session);
				// Read once before the loop and used only to end the local call when the host was
				// reached by a sip: URI.
				LinphoneCall linphoneCall = LinphoneFacade.getLc().getCurrentCall();
				
				List<ConferenceParticipant> participants = mConferenceHandler.getParticipants();
				for (int i = 0; i < participants.size(); i++) {
					ConferenceParticipant participant = participants.get(i);
					Log.d("BTVoiceApps", "*** Ending Conf Participant: " + participant + ", status=" + participant.getStatus() + ", CALLURI="
							+ participant.getCallURI());
					String callUri = participant.getCallURI();
					if (callUri != null && !"".equals(callUri)) {
						String[] parts = callUri.split("/");
						String callId = parts[parts.length - 1];
						try {
							CallHandler ch = cm.getCall(callId);
							if (ch != null) {
								// End the call to the participant
								ch.hangup();
							}
						} catch (Exception e) {
							Log.e("BTVoiceApps", "Exception occurred attempting to end conference.  Skipping call leg.", e);
						}

						// If this is the host leg, end the SIP call.
						if (participant.getHost()) {
							
							// Only the first target URI of the host leg is checked.
							if( participant.getTargetURI().get(0).startsWith("sip:")) {
								if (linphoneCall != null) {
									try {
										LinphoneFacade.getLc().terminateCall(linphoneCall);
									} catch (Exception e) {
										Log.w("BTVoiceApps","Couldn't force hang up sip call.");
									}
								}
							}
						}
					}
				}
		}
	}

	////////
	// Participant management

	private void setupParticipants() {

		// Rebuilds the lists from the database on each start. mParticipantUris becomes the list of
		// numbers dialled by createConference and excludes the host. If several rows are hosts,
		// the last one read wins. The cursor is closed in finally, even if reading fails.
		Cursor c = null;
		
		try {
			c = mApp.getZalberaDBAdapter().getConfParticipants();
			mParticipants = new ArrayList<Participant>();
			mParticipantUris = new ArrayList<String>();
			while (c.moveToNext()) {
				Participant p = new Participant(c);
				if (p.isHost()) {
					mHost = p;
				} else {
					mParticipants.add(p);
					mParticipantUris.add(p.getContactNumber());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Only inserts a database row and returns its id; participants are read for dialling only when
	 * startConference runs.
	 */
	public long addParticipant(Participant p) {
		Log.d("BTVoiceApps", "*** Adding participant to conference: " + p);
		long id = mApp.getZalberaDBAdapter().insertConfParticipant(p);

		return id;
	}

	/**
	 * @return true if a conference has been started
	 */
	public static boolean isConferenceActive() {
		return mConferenceActive;
	}

	public void removeAllConfParticipants() {
		mApp.getZalberaDBAdapter().removeAllConfParticipants();
	}

	public int removeParticipant(long index) {
		return mApp.getZalberaDBAdapter().removeConfParticipant(index);
	}

	/**
	 * Hangs up the leg whose id monitorParticipants saved. The message carries no object, and
	 * failures are only logged, with no message sent.
	 */
	public void endParticipant(Participant participant, Handler handler) {

		Session session = ZalberaPlatform.getSession();
		CallManager cm = new CallManager(session);
		try {
			CallHandler ch = cm.getCall(participant.getLegId());
			ch.hangup();
			Message msg = handler.obtainMessage(WHAT_PARTICIPANT_STATUS_UPDATE);
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not hang up participant, " + participant,e);
		}

	}
	
	/**
	 * Refreshes the leg to read its current mode, then toggles it; any mode other than MUTE or
	 * TALK is left as is, but the handler is still notified. Only the in-memory participant
	 * changes here, and the next poll pass writes the mute state to the database when it sees the
	 * row disagree with the leg.
	 */
	public void muteParticipant(Participant participant, Handler handler) {

		CallManager cm = new CallManager(mApp.getSession());
		try {
			CallHandler ch = cm.getCall(participant.getLegId());
			ch.refresh();
			if (ch.getMode() == Call.Mode.MUTE) {
				ch.talk();
				participant.setMuted(false);
			} else if (ch.getMode() == Call.Mode.TALK) {
				ch.mute();
				participant.setMuted(true);
			}
			Message msg = handler.obtainMessage(WHAT_PARTICIPANT_STATUS_UPDATE);
			handler.sendMessage(msg);
		} catch (Exception e) {
			Log.e("BTVoiceApps", "Could not toggle mute for participant, " + participant, e);
		}

	}

}
