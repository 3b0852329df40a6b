package com.bt.voiceapps.core.service;

import android.content.Context;
import android.content.Intent;

/**
 * Simple object to encapsulate broadcast payloads for SIP events
 */
public class LinphoneBroadcastSender {
	/**
	 * Selects which ACTION_STATE_CHANGED_* action a state broadcast carries.
	 */
	public enum StateType {GLOBAL, REGISTRATION, CALL};

	/**
	 * Codes for describing error which can be broadcast as a result of a SIP action.
	 */
	public enum ErrorCodes {ALREADY_IN_CALL, CANNOT_GET_CALL_PARAMS, BAD_DESTINATION_ADDRESS};

	// Main intent name.  Client should always bind to this for UI updating purposes 
	public static final String INTENT_STATE_CHANGED = "com.bt.zalbera.SIP_STATE_CHANGE"; 
	
	// Actions that may be performed to listen for notifications.  Used purely as intent actions as we don't store
	// current state - instead any class interested in a update should check the last result set
	// and register their interested acions to be notified
	// ACTION_STATE_CHANGED_GLOBAL : notify when overall engine stateus is changed
	// ACTION_STATE_CHANGED_REGISTRATION :notify when registration to SIP server state is changed
	// ACTION_STATE_CHANGED_CALL : Notify when a state of a call changes 
	// ACTION_ENGINE_ERROR : notify when the implementation runs into error which user should be informed about
	// ACTION_DISPLAY_STATUS : notifies when any misc status changes are available e.g. from a provisioning event
	public static final String ACTION_STATE_CHANGED_GLOBAL = "com.bt.zalbera.state_change.GLOBAL";
	public static final String ACTION_STATE_CHANGED_REGISTRATION = "com.bt.zalbera.state_change.REGISTRATION";
	public static final String ACTION_STATE_CHANGED_CALL = "com.bt.zalbera.state_change.CALL";	
	public static final String ACTION_ENGINE_ERROR = "com.bt.zalbera.state_change.ENGINE_ERROR";
	public static final String ACTION_DISPLAY_STATUS = "com.bt.zalbera.state_change.DISPLAY_STATUS";

	// Extras which can be sent with the broadcast
	public static final String EXTRA_STATE = "com.bt.zalbera.sip.STATE";
	public static final String EXTRA_SIP_CODE = "com.bt.zalbera.sip.SIP_CODE";
	public static final String EXTRA_MESSAGE = "com.bt.zalbera.sip.MESSAGE";
	public static final String EXTRA_ERROR = "com.bt.zalbera.sip.ERROR";	
	
	// Helper functions
	public static void broadcastStateChange(Context ctx, StateType stateType, String state) {
		// -1 means no SIP code. The full overload adds EXTRA_SIP_CODE only for codes of 0 or more.
		broadcastStateChange(ctx, stateType, state, null, -1);
	}

	public static void broadcastStateChange(Context ctx, StateType stateType, String state, String status) {
		broadcastStateChange(ctx, stateType, state, status, -1);
	}
	
	public static void broadcastStateChange(Context ctx, StateType stateType, String state, String status, int sipStatusCode) {
		// The action given to the constructor is replaced by setAction for every StateType, so
		// receivers filter on the per-type actions. setPackage limits delivery to this app's own
		// receivers.
		Intent i = new Intent(LinphoneBroadcastSender.INTENT_STATE_CHANGED).setPackage(ctx.getPackageName());
		if (stateType == StateType.GLOBAL) {
			i.setAction(LinphoneBroadcastSender.ACTION_STATE_CHANGED_GLOBAL);
		}
		else if (stateType == StateType.REGISTRATION) i.setAction(LinphoneBroadcastSender.ACTION_STATE_CHANGED_REGISTRATION);
		// Because the three types are exclusive, a plain if has the same effect as else-if here.
		if (stateType == StateType.CALL) i.setAction(LinphoneBroadcastSender.ACTION_STATE_CHANGED_CALL);
		
		i.putExtra(LinphoneBroadcastSender.EXTRA_STATE, state);
		// Negative codes are left out, so receivers should read EXTRA_SIP_CODE with a default.
		if (sipStatusCode >= 0) i.putExtra(LinphoneBroadcastSender.EXTRA_SIP_CODE, sipStatusCode);
		// A null status leaves EXTRA_MESSAGE out entirely.
		if (status != null) i.putExtra(LinphoneBroadcastSender.EXTRA_MESSAGE, status);
		ctx.sendBroadcast(i);
	}

	public static void broadcastDisplayStatus(Context ctx, String status) {
		Intent i = new Intent(LinphoneBroadcastSender.INTENT_STATE_CHANGED).setPackage(ctx.getPackageName());
		i.setAction(LinphoneBroadcastSender.ACTION_DISPLAY_STATUS);
		i.putExtra(LinphoneBroadcastSender.EXTRA_MESSAGE, status);
		ctx.sendBroadcast(i);
	}

	public static void broadcastError(Context ctx, ErrorCodes error) {
		Intent i = new Intent(LinphoneBroadcastSender.INTENT_STATE_CHANGED).setPackage(ctx.getPackageName());
		i.setAction(LinphoneBroadcastSender.ACTION_ENGINE_ERROR);
		// The enum travels as a Serializable extra. Receivers read it with getSerializableExtra
		// and cast it to ErrorCodes.
		i.putExtra(LinphoneBroadcastSender.EXTRA_ERROR, error);
		ctx.sendBroadcast(i);
	}	

}
