package com.bt.voiceapps.ova.omniture;

/*
 * Contextual data items sent along with Omniture tags. Entries created with a type only
 * get their value set at runtime through setValue.
 */
public enum OmnitureContextualVariable {
    CONNECTIONTYPE_WIFI("ConnectionType", "WiFi"),
    CONNECTIONTYPE_MOBILEDATA("ConnectionType", "MobileData"),
    URL("URL"),
    ERRORTYPE_HTTP("ErrorType","HTTP"),
    ERRORTYPE_SIM("ErrorType","Sim"),
    /*
     * Can be used if the app crashes.
     */
    ERRORTYPE_CRASH("ErrorType","Crash"),
    ERROR("Error"),
    ERROR_DETAILS("ErrorDetails"),
	;

    private String type;
    private String value;

    OmnitureContextualVariable(String type, String value) {
        this.type = type;
        this.value = value;
    }
    /**
     * Leaves value null until setValue is called.
     */
    OmnitureContextualVariable(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each constant is one shared instance, so this changes the value for every later use of that
     * constant. It returns the same constant so calls can be chained.
     */
    public OmnitureContextualVariable setValue(String value) {
        this.value = value;
        return this;
    }
}
