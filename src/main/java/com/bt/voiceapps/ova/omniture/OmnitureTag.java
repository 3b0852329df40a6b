package com.bt.voiceapps.ova.omniture;

import java.io.Serializable;
import java.util.Map;

/**
 * A tag that OmnitureTrackService sends to Adobe Analytics, as an action or as a state, with its
 * contextual data. It travels to the service as a Serializable intent extra.
 */
public interface OmnitureTag extends Serializable {
    boolean isAction();

    String getState();

    Map<String, Object> getMap();
}
