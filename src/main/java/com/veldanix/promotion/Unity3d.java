/*
 * Declares the event kinds and the callback through which ad events reach the Unity game as
 * strings.
 */
package com.veldanix.promotion;

/**
 * The types that the Unity game implements and reads.
 */
public class Unity3d {

    public enum EventType {ImpressionInter}

    public interface EventResultCallback {

        /**
         * Receives one event as a string; the tests collect these and find the event type, the
         * promoted bundle and the ad name in them.
         */
        void OnResult(String data);

        /**
         * One ad event, written as JSON for the game.
         */
        class NativeData {
            String eventType;
            String deviceId;
            String hostApp;
            String promotedApp;
            String videoUrl;
            String dateTime;
            String promotedAppBundle;
            String adFormat;
            String adName;

            /**
             * Every argument is a String, so swapped arguments compile unnoticed and land in the
             * wrong fields.
             */
            public NativeData(String eventType, String deviceId, String hostApp, String promotedApp, String videoUrl,
                              String dateTime, String promotedAppBundle, String adFormat, String adName) {
                this.eventType = eventType;
                this.deviceId = deviceId;
                this.hostApp = hostApp;
                this.promotedApp = promotedApp;
                this.videoUrl = videoUrl;
                this.dateTime = dateTime;
                this.promotedAppBundle = promotedAppBundle;
                this.adFormat = adFormat;
                this.adName = adName;
            }
        }
    }
}
