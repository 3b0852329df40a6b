/*
 * Holds only string constants, with no behaviour. They are compile-time constants, so classes that
 * use them have the values copied in when they are compiled, and changing a value means rebuilding
 * those users.
 */
package com.bt.voiceapps.core.utils;

public class Calabash
{
    public static final String IS_NEW_OVA3_SETUP = "is_new_ova3_setup";
    public static final String IS_SIP_REGISTERED = "is_sip_registered";
    public static final String AUTODETECT_SMS = "autodetect_sms";
    /**
     * The value begins with the digit "3", while the constant's name spells it out; any code that
     * matches on the raw string must use the value as written.
     */
    public static final String THREE_G_IS_AVAILABLE = "3g_is_available";
    public static final String WIFI_IS_AVAILABLE = "wifi_is_available";
    public static final String NETWORK_IS_WALLED = "network_is_walled";
    public static final String FORCE_APP_CRASH_DIALOG = "force_app_crash_dialog";
    public static final String DIAGNOSTIC_STATE = "diagnostic_state";
    public static final String DIAGNOSTIC_CHECKING = "checking";
    public static final String DIAGNOSTIC_REGISTRATION_FAILED = "registration_failed";
    public static final String DIAGNOSTIC_UNAUTHORISED = "unauthorised";
    public static final String DIAGNOSTIC_REGISTRATION_OK = "registration_ok";
    public static final String CALABASH_PREFS = "sh.calaba.prefs";
    public static final String SETUP_IS_COMPLETE = "setup_is_complete";
    public static final String IS_OVA3_ACCOUNT = "is_ova3_account";
    public static final String HAS_CUSTOM_PIN = "has_custom_pin";
    public static final String CREATE_POPULATED_USER = "create_populated_user";
    public static final String THROW_ERROR = "throw_error";
    public static final String ADD_DEVICES = "add_devices";
    public static final String POPULATE_RECENTS = "populate_recents";
}
