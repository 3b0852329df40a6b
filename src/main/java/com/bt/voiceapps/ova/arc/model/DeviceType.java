/*
 * Two device kinds, PRIVATE and PUBLIC; Device.fromDevice assigns PUBLIC.
 */
package com.bt.voiceapps.ova.arc.model;

public enum DeviceType {
	PRIVATE,
	PUBLIC;

}
