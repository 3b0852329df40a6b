/*
 * Per-device client state that round-trips through JSON with Gson: identity fields, saved bridges,
 * conference controls and a first-time-setup flag. makeDeviceInfo and fromDeviceInfo copy only the
 * five identity fields to and from DeviceInfo. They leave bridges, controls and the setup flag
 * untouched.
 */
package com.bt.voiceapps.ova.arc.model;

import com.bt.voiceapps.core.common.model.Bridge;
import com.bt.voiceapps.core.common.model.ConferenceControls;
import com.bt.voiceapps.core.common.model.DeviceInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ClientMetadata {
	private String sim;
	private String mac;
	private String deviceId;
	private String os;
	private String appVersion;
	/**
	 * Starts as an empty list, so a freshly built instance returns a list rather than null from
	 * getBridges; JSON input or setBridges can replace it.
	 */
	private List<Bridge> bridges = new ArrayList<Bridge>();
	private ConferenceControls bridgeControls;
	private Boolean firstTimeSetupComplete;
	
	/**
	 * Builds a new Gson on each call. Fields absent from the JSON keep their defaults, so a
	 * missing bridges key leaves the empty list.
	 */
	public static ClientMetadata fromJson(String fromJson) {
		Gson gson = new Gson();
		ClientMetadata c = gson.fromJson(fromJson, ClientMetadata.class);
		return  c;
	}
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public ConferenceControls getBridgeControls() {
		return bridgeControls;
	}
	public void setBridgeControls(ConferenceControls controls) {
		this.bridgeControls = controls;
	}
	public List<Bridge> getBridges() {
		return bridges;
	}
	public void setBridges(List<Bridge> bridges) {
		this.bridges = bridges;
	}
	public Boolean getFirstTimeSetupComplete() {
		return firstTimeSetupComplete;
	}
	public void setFirstTimeSetupComplete(Boolean firstTimeSetupComplete) {
		this.firstTimeSetupComplete = firstTimeSetupComplete;
	}
	/**
	 * mac and os have no setters; they are filled only by fromDeviceInfo or by JSON parsing.
	 */
	public String getMac() {
		return mac;
	}
	
	public String getOs() {
		return os;
	}
	public String getSim() {
		return sim;
	}
	public void setSim(String sim) {
		this.sim = sim;
	}
	public DeviceInfo makeDeviceInfo() {
		DeviceInfo dI = new DeviceInfo();
		dI.setMacAddress(mac);
		dI.setSim(sim);
		dI.setOs(os);
		dI.setDeviceId(deviceId);
		dI.setAppVersion(appVersion);		
		return dI;						
	}
	
	public void fromDeviceInfo(DeviceInfo info) {
		mac = info.getMacAddress();
		os = info.getOs();
		deviceId = info.getDeviceId();
		appVersion = info.getAppVersion();
		sim = info.getSim();
	}
	
}
