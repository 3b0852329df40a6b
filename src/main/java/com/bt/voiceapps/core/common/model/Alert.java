package com.bt.voiceapps.core.common.model;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * A contact alert
 */
public class Alert implements Serializable {
    /**
     * Each bit is a position in the int flag built by getFeatures, so changing a value changes how
     * stored flags read back.
     */
    public static enum Feature {
        ALERT_ON_NEW_VOICEMAIL(0),
        ALERT_ON_TRANSCRIPTION_READY(1),
        NEEDS_VERIFICATION(2),
        ATTACH_AUDIO_WITH_ALERT(3);

        private int bit;

        private Feature(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    private String id;
    private String address;
    private Set<Feature> features = new HashSet<Feature>();

    /**
     * Get the contact's address from the alert
     * @return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Set address for the alert
     * @param address contact's address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Determine if an alert has the provided feature
     * @param feature a {@link Feature}
     * @return true if the features exists
     */
    public boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }

    /**
     * Add the supplied feature to the list of features
     * @param feature a {@link Feature}
     */
    public void addFeature(Feature feature) {
        features.add(feature);
    }

    /**
     * Remove alert feature for the supplied feature
     * @param feature a {@link Feature}
     */
    public void removeFeature(Feature feature) {
        features.remove(feature);
    }

    /**
     * Remove all alert features
     */
    public void removeAllFeatures() {
        features.clear();
    }

    /**
     * Get a flag or sum of all features
     * @return all features set as a flag
     */
    public int getFeatures() {
        int bits = 0;
        // The set holds each feature once and the bits differ, so adding equals OR-ing; e.g.
        // ALERT_ON_NEW_VOICEMAIL and NEEDS_VERIFICATION give 1 + 4 = 5.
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
        // Only adds features; ones already present stay even if their bit is clear, so call
        // removeAllFeatures first to replace the set.
        for(Feature f : EnumSet.allOf(Feature.class)) {
            if((1 << f.bit() &  bits) != 0) {
                this.addFeature(f);
            }
        }
    }

    /**
     * Get alert id
     * @return alert id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Set alert id
     * @param id alert id
     */
    public void setId(String id) {
        this.id = id;
    }
}
