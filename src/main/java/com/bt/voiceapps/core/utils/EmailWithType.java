package com.bt.voiceapps.core.utils;

/**
 * A contact's email address with its type label (e.g. "Home", "Work").
 */
public class EmailWithType {
    private final String email;
    private final String type;

    public EmailWithType(String email, String type) {
        this.email = email;
        this.type = type;
    }
}
