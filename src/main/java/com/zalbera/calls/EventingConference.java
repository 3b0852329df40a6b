package com.zalbera.calls;

import com.zalbera.events.Event;
import com.zalbera.events.EventListener;
import com.zalbera.schema.Call;
import com.zalbera.schema.CallCause;
import com.zalbera.schema.Conference;
import com.zalbera.schema.ConferenceParticipant;
import com.zalbera.schema.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * <b>EventingConference implementation</b>
 * <p>
 * A conference that gets its events and the events of its participants' calls sent to it in Java style
 *
 * @see com.zalbera.schema.Call
 * @see com.zalbera.schema.Conference
 */

public abstract class EventingConference extends ConferenceHandler implements EventListener, Observer {

	/**
	 * Holds participant calls that have their own listeners. The list is cleared when the
	 * conference connects or fails, and each call removes itself when it terminates normally.
	 */
	List<CallHandler> eventingCalls = new ArrayList<CallHandler>();

	public EventingConference(Conference conference) {
		// The conference is refreshed first so that getParticipants below reflects server state.
		super((Conference)conference.refresh());
		this.uri = conference.getPath();
		this.bind();
		this.addEventListener(this);
		// Participants already present are replayed here, so subclasses get the same callbacks for
		// them as for later arrivals.
		for (ConferenceParticipant p : this.getParticipants()) {
			handleParticipant(p);
		}
	}

	/**
	 * Returns the live list rather than a copy. Its contents change as events arrive.
	 */
	public List<CallHandler> getConnectedCallsOnConference() {
		return eventingCalls;
	}

	@Override
	public void update(Observable sender, Object arg) {
		super.update(sender, arg);
		// The argument must be an Event. Only changes that carry a participant array are handled,
		// with one callback per entry.
		Event e = (Event)arg;
		JSONObject o = e.getChanges();
		if (o.containsKey("participant")) {
			JSONArray a = (JSONArray)o.get("participant");
			for (int i=0; i<a.size(); i++) {
				handleParticipant(new ConferenceParticipant((JSONObject) a.get(i)));
			}
		}
	}

	private void handleParticipant(ConferenceParticipant p) {
		if (p.getStatus().equals(ConferenceParticipant.Status.FAILED)) {
			// Without a call URI there is no call to wrap, so the participant record itself is
			// passed.
			if (p.getCallURI() != null) onParticipantFailed(new CallHandler(this.callFromUri(p.getCallURI())));
			else onParticipantFailed(p);
		}
		else if (p.getStatus().equals(ConferenceParticipant.Status.ANSWERED)) {
			Call c = this.callFromUri(p.getCallURI());
			// The boolean tells subclasses whether this participant is the host call.
			this.onParticipantAnswered(new CallHandler(c), c.getId().equals(this.getHostCallId()));
			eventingCalls.add(new ConferenceEventingCall(c));
		}
		else if (p.getStatus().equals(ConferenceParticipant.Status.HUNGUP)) {
			Call c = this.callFromUri(p.getCallURI());
			this.onParticipantHungup(new CallHandler(c), c.getId().equals(this.getHostCallId()));
		}
	}

	private Call callFromUri(String uri) {
		// The call id is the last path segment, so "a/b/c123" gives "c123". Split drops trailing
		// empty strings, so "a/b/c123/" gives the same id.
		String[] bits = uri.split("/");
		return new Call(this.getSession(), bits[bits.length-1]);
	}

	/**
	 * Create an instance of a new conference.
	 */
	@Override
	public EventingConference create() {
		super.create();
		return this;
	}

	/**
	 * Refresh state of the conference
	 */
	@Override
	public EventingConference refresh() {
		super.refresh();
		this.bind();
		this.addEventListener(this);
		return this;
	}

	/**
	 * @param resource the resource triggering the event
	 * @param event the event you need to handle
	 */
	@Override
	public void onEvent(Resource resource, Enum<?> event) {
		// The event must be a Conference.ConferenceEvent. Event values not listed here produce no
		// callback.
		switch ((Conference.ConferenceEvent)event) {
			case INITIATED:
				this.onInitiated();
				break;
			case CONNECTED:
				this.onConnected();
				// Once the conference connects or fails, this handler and every tracked
				// participant call are unbound and the list is emptied.
				this.clearListeners();
				break;
			case FAILED:
				this.onFailed(this.getError());
				this.clearListeners();
				break;
			case RINGING:
				this.onRinging();
				break;
		}
	}

	private void clearListeners() {
		this.unbind();
		for (CallHandler c : eventingCalls) {
			c.unbind();
		}
		eventingCalls.clear();
	}


	/**
	 * When a conference is initiated
	 */
	public abstract void onInitiated();


	/**
	 * When a conference is ringing
	 */
	public abstract void onRinging();


	/**
	 * When a conference is connected/live
	 */
	public abstract void onConnected();


	/**
	 * When a conference fails to connect or is terminated unexpectedly
	 * @param error the error of the conference
	 */
	public abstract void onFailed(String error);


	/**
	 * When a participant joins the conference
	 * @param onParticipant the record for the participant that just joined - see <code>getHostCall()</code>
	 */
	public abstract void onParticipantAnswered(CallHandler onParticipant, boolean hostCall);


	/**
	 * When a participant fails to join the room
	 * @param offParticipant - the record for the participant that failed to join
	 */
	public abstract void onParticipantFailed(CallHandler offParticipant);


	/**
	 * When a participant fails to join the room, but we don't have a call reference
	 */
	public abstract void onParticipantFailed(ConferenceParticipant participant);


	/**
	 * When a participant leaves the conference
	 * @param offParticipant the recrod for the participant
	 */
	public abstract void onParticipantHungup(CallHandler offParticipant, boolean hostCall);


	/**
	 * When any digits are collected
	 * @param ofCall - the call that generated the record - though the call may be terminated
	 * @param digits - The digits collected
	 */
	public abstract void onParticipantDigits(CallHandler ofCall, String digits);


	/**
	 * When a player is done playing
	 * @param ofCall - the call that generated the event - though the call may be terminated
	 */
	public abstract void onParticipantPlayComplete(CallHandler ofCall);

	/**
	 * When recording has completed
	 * @param ofCall - the call that generated the event - though the call may be terminated
	 */
	public abstract void onParticipantRecordComplete(CallHandler ofCall);

	/**
	 * Forwards a participant call's digits, play and record events to the enclosing conference.
	 * Connect, fail and transfer events are ignored.
	 */
	private class ConferenceEventingCall extends EventingCall {

		public ConferenceEventingCall(Call call) {
			super(call);
		}

		@Override
		public void onConnected() {}

		@Override
		public void onDigits(String digits) {
			EventingConference.this.onParticipantDigits(this, digits);
		}

		@Override
		public void onFailed(CallCause reason) {
		}

		@Override
		public void onPlayComplete() {
			EventingConference.this.onParticipantPlayComplete(this);
		}

		@Override
		public void onRecordComplete() {
			EventingConference.this.onParticipantRecordComplete(this);
		}

		@Override
		public void onTerminated() {
			// Stops this call's events and drops it from the enclosing conference's list.
			this.unbind();
			EventingConference.this.eventingCalls.remove(this);
		}

		@Override
		public void onTransferred(String bridgeId) { }
	}

}
