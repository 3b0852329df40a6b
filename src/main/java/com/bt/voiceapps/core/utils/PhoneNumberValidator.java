package com.bt.voiceapps.core.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class to validate numbers.
 */
public class PhoneNumberValidator {

    /**
     * In partial mode a lone "+", "+4", "+44" or "0" matches, as does +44 or 0 then 7 then up to
     * nine more digits, so "07" matches.
     */
    private static final String UK_MOBILE_PATTERN = "(^\\+4?4?$|^0$|^(\\+44|0)7[\\d]{0,9}$)";
    /**
     * Same partial prefixes as the mobile pattern, but the digit after +44 or 0 must be 1 or 2,
     * followed by at most nine digits.
     */
    private static final String UK_PSTN_PATTERN = "(^\\+4?4?$|^0$|(^(\\+44|0)1|^(\\+44|0)2)[\\d]{0,9}$)";

    /**
     * Whole-string match only: "0800123456" (10 chars) and "08001234567" (11 chars) both match.
     */
    private static final String UK_FREEPHONE_NUMBER_PATTERN = "^(0|\\+44)(800|808|500)[\\d]{6,7}$";
    private static final String UK_0845_0870_NUMBER_PATTERN = "^(0|\\+44)8(45|70)[\\d]{6,7}$";

    /**
     * Check a phone number against the UK mobile patterns.
     * If returnPartial is true, will match possible partial strings.
     * In this case a number of just +, +44 or 0 is considered valid
     * <p>
     * Partial matching is used when reformatting a number.
     *
     * @param number
     * @param returnPartial
     * @return true if a valid mobile number
     */
    public static boolean isUKMobile(String number, boolean returnPartial) {
        boolean match = matchesPattern(UK_MOBILE_PATTERN, number);
        // The regex only caps the digit count, so the exact length is enforced here: "0" plus 10
        // digits is 11 chars, "+44" plus 10 digits is 13. Partial forms like "+" or "0" fail.
        if (match && !returnPartial) {
            if (number.startsWith("0")) {
                if (number.length() == 11) {
                    return true;
                }
                return false;
            }
            if (number.startsWith("+44")) {
                if (number.length() == 13) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return match;
    }

    /**
     * Check a phone number against the UK PSTN patterns.
     * If returnPartial is true, will match possible partial strings.
     * In this case a number of just +, +44 or 0 is considered valid
     * <p>
     * Partial matching is used when reformatting a number.
     *
     * @param number
     * @param returnPartial
     * @return true if a valid PSTN number
     */
    public static boolean isUKPSTN(String number, boolean returnPartial) {
        boolean match = matchesPattern(UK_PSTN_PATTERN, number);
        if (match && !returnPartial) {
            if (number.startsWith("0")) {
                // PSTN numbers may have nine or ten digits after the prefix, so "0" forms are 10
                // or 11 chars and "+44" forms 12 or 13.
                if ((number.length() == 11) || (number.length() == 10)) {
                    return true;
                }
                return false;
            }
            if (number.startsWith("+44")) {
                if ((number.length() == 13) || (number.length() == 12)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return match;
    }

    /**
     * Check to see if a given number is a UK free phone number or not.
     *
     * @param number
     * @return true if a valid UK freephone number.
     */
    public static boolean isUKFreePhoneNumber(String number) {
        return matchesPattern(UK_FREEPHONE_NUMBER_PATTERN, number);
    }

    /**
     * Check to see if a given number is a UK 0845 or 0870 number or not.
     *
     * @param number
     * @return true if a valid UK 0845 or 0870 number
     */
    public static boolean isUK0845or0870Number(String number) {
        return matchesPattern(UK_0845_0870_NUMBER_PATTERN, number);
    }

    /**
     * Match a pattern against a number.
     * Returned bool will be true if the pattern matches the whole of the given number.
     *
     * @param pattern
     * @param number
     * @return true if patten matches the given number.
     */
    private static boolean matchesPattern(String pattern, String number) {
        // Compiled on every call. matches() needs the whole string to fit, and a null number
        // throws NullPointerException.
        Pattern patternComiled = Pattern.compile(pattern);
        Matcher matcher = patternComiled.matcher(number);
        return matcher.matches();
    }
}
