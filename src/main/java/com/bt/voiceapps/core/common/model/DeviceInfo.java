/*
 * Plain holder for a handset's identifying details, read and written only through its getters and
 * setters. No setter checks or converts its value, so every field stays null until set and takes
 * whatever String it is given, empty or null included.
 */
package com.bt.voiceapps.core.common.model;

/**
 * Handset details stored with the user's profile: device id, OS, MAC, SIM and app version.
 */
public class DeviceInfo {
    private String deviceId;
    private String os;
    private String macAddress;
    private String sim;
    private String appVersion;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
