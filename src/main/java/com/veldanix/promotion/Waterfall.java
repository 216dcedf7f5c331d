/*
 * Holds the ads of one waterfall in server order, read by Gson from the JSON body; Promotion uses
 * the first entry.
 */
package com.veldanix.promotion;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of ads in the order they are tried, as the ad server sends it.
 */
public class Waterfall {

    /**
     * Starts empty, so a Waterfall read from JSON without an apps key gives an empty list.
     */
    private List<AdData> apps = new ArrayList<>();

    public List<AdData> getApps() {
        return apps;
    }

    public static class AdData {
        /**
         * Gson fills these fields by name, so each name is also a JSON key, and a key absent from
         * the JSON leaves its getter returning null.
         */
        private String appBundle;
        private String name;
        private String adName;
        private String waterfallName;
        private String videoUrl;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;

        public String getAppBundle() {
            return appBundle;
        }

        public String getName() {
            return name;
        }

        public String getAdName() {
            return adName;
        }

        public String getWaterfallName() {
            return waterfallName;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }
    }
}
