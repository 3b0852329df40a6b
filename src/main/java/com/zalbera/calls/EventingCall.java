package com.zalbera.calls;

import com.zalbera.Session;
import com.zalbera.events.EventListener;
import com.zalbera.schema.Call;
import com.zalbera.schema.CallCause;
import com.zalbera.schema.Resource;

import java.util.Observer;

/**
 * This class implements a simple version of the Call class that'll get events sent to it in Java style
 *
 * @see com.zalbera.schema.Call
 */
public abstract class EventingCall extends CallHandler implements EventListener, Observer {

	/**
	 * Instantiate a new call object
	 * @param call the call that you want to do event handling for
	 */
	public EventingCall (Call call) {
		// Reuses the wrapped call's path so this handler addresses the same call record.
		super(call, true);
		this.uri = call.getPath();
	}

	/**
	 * Create a new call object.
	 */
	public EventingCall (Session session) {
		super(session);
	}


	/**
	 * Create a new call object
	 * @param session The session to create the call for
	 * @param targetURI Target URI to call
	 * @param sourceURI Source URI to call from
	 * @param externalRefId External reference string
	 */
	public EventingCall (Session session, String targetURI, String sourceURI, String externalRefId) {
		super(session);
		// Target, source and reference must be set before create(). create() runs inside this
		// constructor, so the call already exists on the server when construction returns.
		this.setTargetURI(targetURI)
				.setSourceURI(sourceURI)
				.setExternalRefId(externalRefId);
		create();
	}


	/**
	 * Creates this call on a zalbera server
	 * @throws ZalberaException if there is an error creating the call
	 */
	public EventingCall create () {
		// Returns this as an EventingCall so chained calls keep the eventing type.
		super.create(true);
		return this;
	}


	/**
	 * Save the current state of the call
	 */
	public EventingCall save () {
		super.save();
		return this;
	}

	/**
	 * Refresh the state of the handler
	 */
	@Override
	public EventingCall refresh() {
		// Binding and listener registration are repeated on every refresh, after the state has
		// been reloaded.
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
		// The event must be a Call.CallEvent or the cast throws. Event values not listed here
		// produce no callback.
		switch ((Call.CallEvent)event) {
			case CONNECTED:
				this.onConnected();
				break;
			case DTMF_RECEIVED:
				// The digits are read from the call's current state, not from the event.
				this.onDigits(this.getReceivedDTMF().getDigits());
				break;
			case PLAY_COMPLETE:
				this.onPlayComplete();
				break;
			case RECORD_COMPLETE:
				this.onRecordComplete();
				break;
			case TERMINATED:
				// Cause codes of 400 and above count as failures. A code of 486 goes to onFailed,
				// and a code of 200 goes to onTerminated.
				if (this.getCause().getCode().intValue() >= 400) {
					this.onFailed(this.getCause());
				}
				else {
					this.onTerminated();
				}
				break;
			case TRANSFERRED:
				this.onTransferred(this.getBridgeId());
				break;
		}
	}

	/**
	 * When a call is connected, fired when the call reaches the CONNECTED state
	 */
	public abstract void onConnected();

	/**
	 * When a call is failed, fired when the call reaches a terminated state with an error cause code
	 * @param reason reason the call was terminated
	 */
	public abstract void onFailed(CallCause reason);

	/**
	 * When we receive any number of DTMFs - see: <code>getReceivedDTMF()</code> for the digits
	 * @param digits digits that have been received
	 */
	public abstract void onDigits(String digits);

	/**
	 * 	 When the call has finished playing - fired when the call reaches the PLAY_COMPLETE state
	 */
	public abstract void onPlayComplete();

	/**
	 * When the call has finished recording or has reached max recording length - fired when the call reaches the RECORD_COMPLETE state
	 */
	public abstract void onRecordComplete();

	/**
	 * Handle when a call transfer has been completed, fired when the call reaches the TRANSFERRED state
	 * @param bridgeId the id of the transfered call
	 */
	public abstract void onTransferred(String bridgeId);

	/**
	 * Handle when a call is terminated normally
	 */
	public abstract void onTerminated();


}
