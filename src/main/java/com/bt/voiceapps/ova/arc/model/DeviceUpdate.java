/*
 * Request body for the device-update PUT, carrying only the editable fields and no address, since
 * the request path names the device.
 */
package com.bt.voiceapps.ova.arc.model;

public class DeviceUpdate {

	private String description;
	private Boolean findable;
	private Boolean foil;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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
	
	/**
	 * The address is left null because an update does not carry one. A null flag counts as false,
	 * so only true flags add FINDABLE or KEYGUARDED; for example, findable true with foil null
	 * adds just FINDABLE.
	 */
	public com.bt.voiceapps.core.common.model.Device makeDevice() {
		com.bt.voiceapps.core.common.model.Device d = new com.bt.voiceapps.core.common.model.Device();
		d.setAddress(null);
		d.setDescription(description);
		if ((findable != null) && findable) {
			d.addFeature(com.bt.voiceapps.core.common.model.Device.Feature.FINDABLE);
		}
		if ((foil != null) && foil) {
			d.addFeature(com.bt.voiceapps.core.common.model.Device.Feature.KEYGUARDED);
		}
		return d;
	}
	
	/**
	 * Each flag is set to a definite true or false from the device's features.
	 */
	public static DeviceUpdate fromDevice(com.bt.voiceapps.core.common.model.Device device) {
		DeviceUpdate arcDevice = new DeviceUpdate();
		arcDevice.setFoil(device.hasFeature(com.bt.voiceapps.core.common.model.Device.Feature.KEYGUARDED));
		arcDevice.setFindable(device.hasFeature(com.bt.voiceapps.core.common.model.Device.Feature.FINDABLE));
		arcDevice.setDescription(device.getDescription());
		return arcDevice;
	}
}
