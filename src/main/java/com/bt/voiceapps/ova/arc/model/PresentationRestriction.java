/*
 * Four constants pairing permanently or normally with release or withhold.
 */
package com.bt.voiceapps.ova.arc.model;

public enum PresentationRestriction {
	PERMANENTLY_RELEASE,
	PERMANENTLY_WITHHOLD,
	NORMALLY_RELEASE,
	NORMALLY_WITHHOLD

}
