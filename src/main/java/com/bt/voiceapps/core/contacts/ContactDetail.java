/*
 * Holds one contact record in one of two shapes. One is a contact with its full name and surname,
 * and the other is a single phone number of a contact with its own id, type label and number.
 * Fields the chosen constructor does not set keep Java defaults: null, 0 or false.
 */
package com.bt.voiceapps.core.contacts;

public class ContactDetail {

	/**
	 * Numeric phone type. Only the five-argument constructor sets it, and otherwise it stays 0.
	 */
	private int typeId;

	private String fullname;
    private String surname;
    private long phoneNumberId;
    private long contactId;
    private String type;
    private String number;
    /**
     * Only setExchangeContact changes this flag.
     */
    private boolean exchangeContact = false;

    public ContactDetail(long contactId, String fullname, String surname) {
        super();
        this.contactId = contactId;
        this.fullname = fullname;
        this.surname = surname;
    }

    /**
     * Phone-number shape: id becomes the contact id and phoneNumberId the number's own id, while
     * fullname and surname stay null.
     */
    public ContactDetail(long id, long phoneNumberId, String type, String number) {
        super();
        this.contactId = id;
        this.type = type;
        this.number = number;
        this.phoneNumberId = phoneNumberId;
    }

    public ContactDetail(long id, long phoneNumberId, String type, int typeId, String number) {
        this(id, phoneNumberId, type, number);
        this.typeId = typeId;
    }

    public long getPhoneNumberId() {
		return phoneNumberId;
	}

	public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getType() {
        return type;
    }

	public int getTypeId()
	{
		return typeId;
	}

    public void setType(String contactDetailType) {
        this.type = contactDetailType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String contactDetailNumber) {
        this.number = contactDetailNumber;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * Replaces the contact id, the same field that getContactId returns.
     */
    public void setlId(long contactDetailId) {
        this.contactId = contactDetailId;
    }

	public boolean isExchangeContact()
	{
		return exchangeContact;
	}

	public void setExchangeContact(boolean val)
	{
		this.exchangeContact = val;
	}
    
}
