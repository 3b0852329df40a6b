package com.bt.voiceapps.ova.omniture;

import java.util.HashMap;
import java.util.Map;

public class OmnitureBaseTags {

    /**
     * Each tag carries a section, a base code, an optional link and the action flag. Tags are
     * fixed constants, so a new tag has to be added here.
     */
    public enum Tags implements OmnitureTag {
		/*
		 * Example tag illustrating a predefined state tag.
		 * These values are predefined and do not depend on the user;
		 * a new one has to be listed here before it can be called from the user actions.
		 */
        OMSampleAction("Activation", "Con:BTMobile:Activation:ErrorNoBTSim", null, false),

		/*
		 * When action is true, Adobe treats the tag as an 'action' rather than a state.
		 */
        OMSomethingClicked("InLife", "Con:BTMobile:InLife:WifiSetup", "UpdateID", true),

        OMGenericTimeOut("Generic", "Con:BTMobile:Generic:TimeOut", null, false),

	    /*
	     * Error objects to fill in with additional contextual data
	     */
        OMGenericUnknownError("Generic", "Con:BTMobile:Generic:UnknownError", null, false);

        private String section;
        private String basecode;
        /**
         * Null for tags without a link, which is all but OMSomethingClicked.
         */
        private String link;
        private boolean action;

        Tags(String section, String basecode, String link, boolean action) {
            this.section = section;
            this.basecode = basecode;
            this.link = link;
            this.action = action;
        }

        public String getSection() {
            return section;
        }

        public String getBasecode() {
            return basecode;
        }

        public String getLink() {
            return link;
        }

        public boolean isAction() {
            return action;
        }

        /**
         * The base code is the state (or action) name sent to Adobe.
         */
        public String getState() {
            return basecode;
        }

        /**
         * Contextual data: the section, and the link when the tag has one.
         */
        public Map<String, Object> getMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Section", section);
            if (link != null) {
                map.put("Link", link);
            }
            return map;
        }
    }
}
