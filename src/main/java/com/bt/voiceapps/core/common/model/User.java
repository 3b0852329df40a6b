package com.bt.voiceapps.core.common.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A user's profile, SIP credentials and the set of features turned on. Every field stays null
 * until its setter is called.
 */
public class User
{
	
	/**
	 * A feature counts as on only while it is in the user's feature set.
	 */
	public enum Feature
	{
		FIND_ME_FOLLOW_ME,
		OVA2,
		FIRST_TIME_SETUP_COMPLETE, 
		TRANSCRIPTIONS_ENABLED, 
		OVA3
		
	}
	
	private String firstname;
	private String lastname;
	private String username;
	private String email;
	private String sipIdentity;
	private String sipUsername; 
	private String sipPassword;
	private String presentationNumber;
	private String locale;
	private String voicemailPin;
	/**
	 * email and emailAddress are separate fields, and setting one never changes the other.
	 */
	private String emailAddress;
	
	// User features. A Set is used so duplicates can not exist; elements are not kept in any
	// particular order.
	private Set<Feature> features = new HashSet<Feature>();
	
	public String getFirstname()
	{
		return firstname;
	}
	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}
	public String getLastname()
	{
		return lastname;
	}
	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getSipIdentity()
	{
		return sipIdentity;
	}
	public void setSipIdentity(String sipIdentity)
	{
		this.sipIdentity = sipIdentity;
	}
	
	public String getPresentationNumber()
	{
		return presentationNumber;
	}
	public String getLocale()
	{
		return locale;
	}
	public void setPresentationNumber(String presentationNumber)
	{
		this.presentationNumber = presentationNumber;
	}
	public void setLocale(String locale)
	{
		this.locale = locale;
	}
	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
	public String getEmailAddress()
	{
		return emailAddress;
	}
	public String getSipUsername()
	{
		return sipUsername;
	}
	public void setSipUsername(String sipUsername)
	{
		this.sipUsername = sipUsername;
	}
	
	public void setSipPassword(String sipPassword)
	{
		this.sipPassword = sipPassword;
	}
	public String getSipPassword()
	{
		return sipPassword;
	}
	public String getVoicemailPin()
	{
		return voicemailPin;
	}
	public void setVoicemailPin(String voicemailPin)
	{
		this.voicemailPin = voicemailPin;
	}
	
	/**
	 * Does this user have the given feature
	 * @param f
	 * @return true if the user has this feature, false if not.
	 */
	public boolean hasFeature( Feature f)
	{
		return features.contains(f); 
	}
	
	/**
	 * Add a feature if it is not in the Set already.
	 * @param f
	 */
	public void addFeature( Feature f)
	{
		features.add(f);
	}
	
	/**
	 * Take a reference of a feature enum and set its value to a boolean value.
	 * @param enabled - desired value you wish to store.
	 */
	public void setFeature(Feature f, boolean enabled)
	{
		// Adding a feature that is already present, or removing one that is absent, leaves the set
		// unchanged.
		if ( enabled ) 
			features.add(f);
		else 
			features.remove(f); 
	}
	
	/**
	 * Flips membership: a present feature is removed and an absent one is added.
	 */
	public void toggleFeature(Feature f)
	{
		if ( hasFeature(f)) 
		{
			features.remove(f); 
		}
		else
		{
			features.add(f);
		}
	}
	
	/**
	 * Remove the given feature if it exists, if not then do nothing.
	 * @param f
	 */
	public void removeFeature(Feature f)
	{
		features.remove(f);
	}
	public void setUsername(String username)
	{
		this.username = username;
	}
	public String getUsername()
	{
		return username;
	}
	
	
}
