/*
 * Holds one call record in ARC's shape and turns it into the app's CallLog, filling in a contact
 * name from the device's address book.
 */
package com.bt.voiceapps.ova.arc.model;

import android.content.Context;

import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;

import java.util.Date;

public class Call {
	private Long id;
	private Long answeredAt;
	private Long startedAt;
	private Long endedAt;
	private String fromAddress;
	private String toAddress;
	private Type type;
	private Direction direction;
	private Status status;
	
	
	public Type getType() {
		return type;
	}
	public String getToAddress() {
		return toAddress;
	}
	public Status getStatus() {
		return status;
	}
	public Long getStartedAt() {
		return startedAt;
	}
	public Long getId() {
		return id;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public Long getEndedAt() {
		return endedAt;
	}
	public Direction getDirection() {
		return direction;
	}
	public Long getAnsweredAt() {
		return answeredAt;
	}



	public enum Status {
		COMPLETED,
		VOICEMAIL,
		BUSY,
		UNREACHABLE,
		UNANSWERED,
		ABORTED
	}

	public enum Type {
		C2C,
		B2B
	}

	public enum Direction {
		INCOMING,
		OUTGOING
	}
	
	/**
	 * An incoming call that did not complete becomes MISSED in both type and outcome, and any
	 * other direction, including null, counts as OUTGOING. For example, INCOMING with status BUSY
	 * gives type MISSED, so the contact is looked up by fromAddress.
	 */
	public CallLog makeCallLog(Context mContext) {
		ContactManager contactManager = ContactManager.getInstance();
		CallLog c = new CallLog();
		if (direction == Direction.INCOMING) {
			c.setCallType(CallLog.Type.INCOMING);
			if (status != Status.COMPLETED) {
				c.setOutcome(CallLog.Outcome.MISSED);
				c.setCallType(CallLog.Type.MISSED);
			}
		} else {
			c.setCallType(CallLog.Type.OUTGOING);
		}
		LocalAndroidContact lac;
		// The remote party is the target on outgoing calls and the source otherwise, so that
		// address is formatted and matched against contacts.
		if (c.getCallType() == CallLog.Type.OUTGOING) {
			lac = contactManager.getAndroidContactBasedOnPhoneNumber(mContext,
					PhoneFormatterUtil.getFormatedPhone(toAddress));
		} else {
			lac = contactManager.getAndroidContactBasedOnPhoneNumber(mContext,
					PhoneFormatterUtil.getFormatedPhone(fromAddress));
		}
		c.setSourceURI(fromAddress);
		c.setTargetURI(toAddress);
		
		// startedAt, endedAt and id are unboxed here, so each must be non-null; the log time and
		// the start time both take startedAt.
		c.setTime(new Date(startedAt));
		c.setStartTime(new Date(startedAt));
		c.setEndTime(new Date(endedAt));
		c.setPlatformId(id.toString());
		c.setId(id);

		// With no matching contact, the contact name stays unset.
		if (lac != null) {
			c.setContactName(lac.getName());
		}
		return c;
	}
}
