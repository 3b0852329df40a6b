package com.bt.voiceapps.core.utils;

import android.util.Patterns;

public class EmailAddressValidator {

    /**
     * True when the whole text is one email address; null is not valid.
     */
    public static boolean validate(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
