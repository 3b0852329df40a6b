package com.bt.voiceapps.core.common.model;

/**
 * POJO to represent a consolidated view of Bridge fields
 */
public class Bridge {

    private String bridgeName;
    private String bridgeNumber;
    private String chaircode;
    private boolean isEditable=true;
    private boolean allowChairCode=true;


    /**
     * Name, number and chair code stay null, while the editable and chair-code flags default to
     * true.
     */
    public Bridge() {
    };

    /**
     * Creates a bridge with the given name and associated data
     *
     * @param name  Display name of the bridge
     * @param bridgeNumber  Bridge number on the server
     * @param chairCode Bridge chair code
     * @param isEditable Flag to check the bridge editable or not
     * @param allowChairCode Flag to indicate Chair code is allowed on the bridge or not
     */
    public Bridge(String name, String bridgeNumber, String chairCode,boolean isEditable, boolean allowChairCode) {
        // The name parameter is stored as bridgeName.
        this.bridgeName = name;
        this.bridgeNumber = bridgeNumber;
        this.chaircode = chairCode;
        this.isEditable = isEditable;
        this.allowChairCode=allowChairCode;
    }

    /**
     * Display Name of the bridge
     */
    public String getBridgeName() {
        return this.bridgeName;
    }

    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    /**
     * Bridge number on the server
     */
    public String getBridgeNumber() {
        return this.bridgeNumber;
    }

    public void setBridgeNumber(String bridgeNumber) {
        this.bridgeNumber = bridgeNumber;
    }

    /**
     * Bridge chair code
     */
    public String getChaircode() {
        return this.chaircode;
    }

    public void setChaircode(String chaircode) {
        this.chaircode = chaircode;
    }
    /**
     * Bridge Editable or Not
     */
    public void setEditable(boolean isEditable) {
       this.isEditable=isEditable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * Reads the flag written by setAllowChairCode and by the constructor.
     */
    public boolean isChairCodeAllowed() {
        return allowChairCode;
    }

    public void setAllowChairCode(boolean allowChairCode) {
        this.allowChairCode = allowChairCode;
    }
}
