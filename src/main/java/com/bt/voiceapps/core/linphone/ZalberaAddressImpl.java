package com.bt.voiceapps.core.linphone;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;

import org.linphone.core.LinphoneAddress;

/**
 * LinphoneAddress built from a call-log entry for the other party. The constructor fills only
 * stringUri, displayName, type and contactId.
 */
public class ZalberaAddressImpl implements LinphoneAddress {
	private String rawUri;
	private String stringUri;
	private String type;
	private String displayName;
	private String domain;
	private String userName;
	private String port;
	private int portInt;

	private long contactId;

	private Context context;

	public ZalberaAddressImpl(Context ctx, CallLog callLog) {
		this.context = ctx;

		// Pick the address of the other party depending on the call type
		if (callLog.getCallType().equals(CallLog.Type.INCOMING) || callLog.getCallType().equals(CallLog.Type.MISSED)) {
			extractTelNum(callLog.getSourceURI(), callLog);

		} else if (callLog.getCallType().equals(CallLog.Type.OUTGOING)) {
			extractTelNum(callLog.getTargetURI(), callLog);

		} else {
			extractTelNum(callLog.getSecondParty(), callLog);
		}

	}

	private void extractTelNum(String sipUri, CallLog callLog) {

		// A null or empty URI leaves every field unset, with contactId 0.
		if (sipUri == null || sipUri.length() < 1) {
			return;
		}

		// Get the phone digits in the format sip:5550100@203.0.113.10 for
		// example. We require all telephone numbers to be in digit format, so
		// strip sip: length off the string.
		String phoneNumber = sipUri;

		// Extract the number part of a SIP based phone number if present
		final int startsAt = phoneNumber.indexOf(':');
		if (startsAt > 0) {
			phoneNumber = phoneNumber.substring(startsAt + 1);
		}
		final int endsAt = phoneNumber.indexOf('@');
		if (endsAt > 0) {
			phoneNumber = phoneNumber.substring(0, endsAt);
		}
		this.stringUri = PhoneNumberUtils.formatNumber(phoneNumber);

		// Match this contact with an android contact
		ContactManager m = ContactManager.getInstance();
		LocalAndroidContact aContact = m.getAndroidContactBasedOnPhoneNumber(context, this.stringUri);

		// If there is an android contact, then set the name. Otherwise
		// use the formatted number.
		this.contactId = aContact.getId();
		String contactsName = aContact.getName();
		if (contactsName != null && contactsName.length() > 0) {
			this.displayName = contactsName;
			setType(aContact.getType());
		} else {

			// Without a contact name, the formatted number is shown. If the formatter rejects it,
			// stringUri is used as is.
			try {
				displayName = new PhoneNumberFormatter(stringUri).getFormatted();
			} catch (PhoneNumberFormatException ex) {
				Log.w("BTVoiceApps", "Could not format phone number : " + stringUri);
				displayName = stringUri;
			}

			setType("");
		}

	}

	@Override
	public void clean() {

	}

	@Override
	public String asString() {
		return this.rawUri;
	}

	@Override
	public String asStringUriOnly() {
		return this.stringUri;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public String getDomain() {
		return this.domain;
	}

	@Override
	public String getPort() {
		return this.port;
	}

	@Override
	public int getPortInt() {
		return this.portInt;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public void setUserName(String username) {
		this.userName = username;
	}

	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public void setPortInt(int port) {
		this.portInt = port;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public long getContactId() {
		return contactId;
	}

	@Override
	public void setTransport(TransportType transport) {

	}

	@Override
	public TransportType getTransport() {
		return null;
	}

}
