/*
 * Holds a consumer key and secret key, set once by the protected constructor and read through
 * getters.
 */
package com.zalbera.roles;

public class ApplicationKeys 
{
	private String consumer;
	private String secret;
	
	protected ApplicationKeys(String consumerKey, String secretKey)
	{
		super();
		consumer = consumerKey;
		secret = secretKey;
	}
	
	public String getConsumerKey()
	{
		return consumer;
	}
	
	public String getSecretKey()
	{
		return secret;
	}
}
