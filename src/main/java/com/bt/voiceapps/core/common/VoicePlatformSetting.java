package com.bt.voiceapps.core.common;

/**
 * This enum defines settings that are stored in the database and may need to
 * be changed per customer/op co etc.
 */
public enum VoicePlatformSetting {
    /**
     * Keys for the boolean and string settings read and written through VoicePlatform.
     */
    FIND_ME_FOLLOW_ME,
    FIRST_TIME_SETUP_COMPLETE,
    VOICEMAIL_PIN,
    TRANSCRIPTION_ENABLED,
    SUPPORT_EMAIL_ADDRESS,
    CUSTOMER_NAME
}
