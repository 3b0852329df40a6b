package com.bt.voiceapps.core.utils;

import com.zalbera.pnu.PhoneNumberFormatException;
import com.zalbera.pnu.PhoneNumberFormatter;

/**
 * This is a utility class that formats a phone number.
 */
public class PhoneFormatterUtil {
	
	public static String getFormatedPhone(String phoneNumber) {
		// Null or empty input returns "".
		if (phoneNumber != null && phoneNumber.length() >= 1) {

			// Format string
			PhoneNumberFormatter formatter = new PhoneNumberFormatter(phoneNumber);
			if (formatter.canFormat()) {
				try {
					phoneNumber = formatter.getFormatted();
				} catch (PhoneNumberFormatException e) {
					// When formatting fails, only the "tel:" prefix is removed, and the number
					// keeps its original layout.
					phoneNumber = phoneNumber.replace("tel:", "");
				}
			} else {
				phoneNumber = phoneNumber.replace("tel:", "");
			}
			// replace spaces with unicode nbsp characters.
			phoneNumber = phoneNumber.replace(' ', '\u00A0');
		} else {
			// Callers never get null back.
			phoneNumber = "";
		}
		return phoneNumber;
	}
	
    /**
     * This static function produces an AOR (phone) URI that can be used in a SIP packet for calls.
     * It accepts a formatted phone number.
     *
     * @param phone A string to represent the phone number, which may be formatted.
     * @return the raw AOR which contains no formatting but possible illegal characters.
     */
	public static String getRawPhone(String phone) {
        // Expects non-null input. It removes only -, (, ) and space, so "(020) 7946-0000" becomes
        // "tel:02079460000".
        return "tel:" + phone.replaceAll("[-() ]", "");
	}
	
    /**
     * Clean up a phone number (or AOR) by removing unwanted characters.
     *
     * @param phone the phone number or AOR to clean.
     * @return the clean phone number stripped of all illegal characters.
     */
	public static String removeIllegalCharsFromNumber(String phone) {
		if (phone != null) {
			// Keeps only the text between the first and second colon. "tel:123" gives "123", and
			// "sip:123:5060" also gives "123".
			String[] temp = phone.split(":");
			phone = temp.length > 1 ? temp[1] : phone;
			phone = phone.replaceAll("[-() ]", "");
		}
		return phone;
	}
}
