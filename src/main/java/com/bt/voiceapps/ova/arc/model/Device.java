/*
 * ARC's view of a user device, converted to and from the app's common Device model. Features map
 * as foil to KEYGUARDED and findable to FINDABLE.
 */
package com.bt.voiceapps.ova.arc.model;

import java.net.URI;

public class Device {
	private String description;
	private Boolean enabled;
	private Boolean findable;
	private Boolean foil;
	private DeviceType type;
	private URI uri;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Boolean getFindable() {
		return findable;
	}
	public void setFindable(Boolean findable) {
		this.findable = findable;
	}
	public Boolean getFoil() {
		return foil;
	}
	public void setFoil(Boolean foil) {
		this.foil = foil;
	}
	public DeviceType getType() {
		return type;
	}
	public void setType(DeviceType type) {
		this.type = type;
	}
	public URI getUri() {
		return uri;
	}
	public void setUri(URI uri) {
		this.uri = uri;
	}
	
	
	/**
	 * Copies only the address and description; enabled, findable, foil and type are not carried
	 * over. uri must be non-null, since toString is called on it.
	 */
	public com.bt.voiceapps.core.common.model.Device makeDevice() {
		com.bt.voiceapps.core.common.model.Device d = new com.bt.voiceapps.core.common.model.Device();
		d.setAddress(uri.toString());
		d.setDescription(description);
		return d;
	}
	
	/**
	 * URI.create throws IllegalArgumentException when the address is not a valid URI. The type is
	 * set to PUBLIC whatever the source device is.
	 */
	public static Device fromDevice(com.bt.voiceapps.core.common.model.Device device) {
		Device arcDevice = new Device();
		arcDevice.setUri(URI.create(device.getAddress()));

		arcDevice.setFoil(device.hasFeature(com.bt.voiceapps.core.common.model.Device.Feature.KEYGUARDED));

		arcDevice.setFindable(device.hasFeature(com.bt.voiceapps.core.common.model.Device.Feature.FINDABLE));

		arcDevice.setEnabled(device.isEnabled());
		arcDevice.setDescription(device.getDescription());
		arcDevice.setType(DeviceType.PUBLIC);
		return arcDevice;
	}	
}
