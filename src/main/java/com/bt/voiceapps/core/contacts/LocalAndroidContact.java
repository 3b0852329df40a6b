/*
 * Wraps one contact from the Android contacts provider with its id, display name, phone type label
 * and photo bytes. It can be built empty, from explicit values, or from a cursor row over phone
 * data. The getters return "Other" and "unknown" in place of a null type or name, and equals
 * compares id, name and photo content.
 */
package com.bt.voiceapps.core.contacts;

import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Arrays;

public class LocalAndroidContact
{
	private String name;
	
	public 	long 	id;
	
	private String 	type = "Other"; 
	
	public byte[] photo;
	
	
	public LocalAndroidContact()
	{
	
	}

	public LocalAndroidContact(long id, String name, byte[] photo)
	{
		this.id = id;
		this.name = name;
		this.photo = photo;
	}


	/**
	 * A null cursor leaves id 0, name null and type "Other". If a column is missing,
	 * getColumnIndexOrThrow throws IllegalArgumentException.
	 */
	public LocalAndroidContact(Cursor c, Resources res)
	{
		if (c != null)
		{
			id = c.getLong(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			
			// Falls back to the phone number when the contact has no display name.
			if (name == null)
			{
				name = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}

			int typeId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
			String customLabel = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL));

			// getTypeLabel turns the numeric type into a localized label from res. For a custom
			// type it returns customLabel.
			final CharSequence phoneTypeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, typeId, customLabel);
			this.type = (String) phoneTypeLabel;


		}
	}

	public String getType() 
	{
		return type == null ? "Other" : type; 
	}
	public void setType(String type) 
	{
		this.type = type;
	}
	public long getId() 
	{
		return id;
	}
	
	public String getName()
	{
		return name == null ? "unknown" : name;
	}
	


	public void setName(String name)
	{
		this.name = name;
	}
	
	public byte[] getPhoto()
	{
		return photo;
	}

	public boolean equals(Object object)
	{
		boolean sameId = false;
		boolean sameNames = false;
		boolean samePhotos = false;
		// An id of 0 compared with null counts as equal. Any other argument that is not a
		// LocalAndroidContact gives false.
		if ((this.id == 0) && (object == null))
		{
			sameId = true;
			sameNames = true;
			samePhotos = true;
		}
		else if (object instanceof LocalAndroidContact)
		{
			LocalAndroidContact other = (LocalAndroidContact) object;
			sameId = (this.id == other.id);
			sameNames = ((this.name == null) && (other.name == null)) || ((this.name != null) && (other.name != null) && (this.name.equals(other.name)));
			// Arrays.equals compares the bytes one by one, and it treats two null photos as equal.
			samePhotos = Arrays.equals(this.photo, other.photo);
		}
		return sameId && sameNames && samePhotos;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("'contactInfo':{");
		sb.append("'id':" + id + ",");
		sb.append("'name':'" + name + "',");
		// The photo is appended in the array's default string form, not as its bytes.
		sb.append("'photo':'" + photo + "',");
		sb.append("}");
		return sb.toString();
	}
	
	
}
