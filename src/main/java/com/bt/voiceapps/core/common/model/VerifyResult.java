/*
 * Possible outcomes of checking a PIN, including expiry and too many attempts.
 */
package com.bt.voiceapps.core.common.model;

public enum VerifyResult
{
	CORRECT_PIN,
	WRONG_PIN,
	EXPIRED_PIN,
	ERROR,
	TOO_MANY_ATTEMPTS
}
