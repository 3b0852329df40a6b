package com.bt.voiceapps.core.common.model;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * A device with an address, a description, feature flags and an order priority.
 */
public class Device {
    /**
     * Priority codes by device kind; new devices start at PUBLIC_DEVICE_ORDER_PRIORITY.
     */
    public static final int MOBILE_APP_ORDER_PRIORITY = 1;
    public static final int WEB_APP_ORDER_PRIORITY = 2;
    public static final int SIP_ORDER_PRIORITY = 3;
    public static final int SOTI_ORDER_PRIORITY = 4;
    public static final int MY_MOBILE_ORDER_PRIORITY = 5;
    public static final int PUBLIC_DEVICE_ORDER_PRIORITY = 6;

    /**
     * Each bit is a position in the int flag built by getFeatures, so changing a value changes how
     * stored flags read back.
     */
    public enum Feature {
        KEYGUARDED(0),
        FINDABLE(1),
        VERIFIED(2),
        ENABLED(3),
        DELETABLE(4);

        private int bit;

        Feature(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    public static enum DeviceUpdateFlag {
        FIND_ME_FIRST,
        KEY_TO_ANSWER
    }

    private String description;
    private String address;
    private Set<Feature> features = new HashSet<Feature>();
    public int priority = PUBLIC_DEVICE_ORDER_PRIORITY;
    public boolean showHeaderDevice = false;

    /**
     * Get address associated with the device
     * @return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Set address for the device
     * @param address address value
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Get device description
     * @return device desc
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set device description
     * @param description device description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Determine if a device has the provided feature
     * @param feature a {@link com.bt.voiceapps.core.common.model.Device.Feature}
     * @return true if the features exists
     */
	public boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }

    /**
     * Add the supplied feature to the list of features
     * @param feature a {@link com.bt.voiceapps.core.common.model.Device.Feature}
     */
    public void addFeature(Feature feature) {
        features.add(feature);
    }

    /**
     * Remove a device feature for the supplied feature
     * @param feature a {@link com.bt.voiceapps.core.common.model.Device.Feature}
     */
    public void removeFeature(Feature feature) {
        features.remove(feature);
    }

    /**
     * Devices are considered enabled if the {@link com.bt.voiceapps.core.common.model.Device.Feature#ENABLED} flag has been set
     * @return true if enabled
     */
    public boolean isEnabled() {
        return hasFeature(Feature.ENABLED);
    }

    /**
     * Set if a device is enabled. If true the {@link com.bt.voiceapps.core.common.model.Device.Feature#ENABLED} flag will
     * be set, otherwise removed.
     * @param t sets if the device is enabled
     */
    public void setEnabled(boolean t) {
        // Wraps add and remove, so calling this twice with the same value is harmless.
        if(t) {
            addFeature(Feature.ENABLED);
        } else {
            removeFeature(Feature.ENABLED);
        }
    }

    /**
     * Devices are considered findable if the {@link com.bt.voiceapps.core.common.model.Device.Feature#FINDABLE} has
     * been set
     * @return true if findable
     */
    public boolean isFindable() {
    	return hasFeature(Feature.FINDABLE);
    }

    /**
     * Set if a device is findable. If true the {@link com.bt.voiceapps.core.common.model.Device.Feature#FINDABLE}
     * flag will be set, otherwise removed.
     * @param t Findable
     */
    public void setFindable(boolean t) {
        if(t) {
            addFeature(Feature.FINDABLE);
        } else {
            removeFeature(Feature.FINDABLE);
        }
    }

    /**
     * Get a flag or sum of all features
     * @return all features set as a flag
     */
    public int getFeatures() {
        int bits = 0;
        // The set holds each feature once and the bits differ, so adding equals OR-ing; e.g.
        // FINDABLE and ENABLED give 2 + 8 = 10.
        for(Feature f : features) {
            bits += 1 << f.bit();
        }
        return bits;
    }

    /**
     * Add every feature whose bit is set in the supplied flag
     * @param bits all features set as a flag
     */
    public void setFeatures(int bits) {
        // Only adds features; ones already present stay even if their bit is clear, so remove them
        // first to replace the set.
        for(Feature f : EnumSet.allOf(Feature.class)) {
            if((1 << f.bit() &  bits) != 0) {
                this.addFeature(f);
            }
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
