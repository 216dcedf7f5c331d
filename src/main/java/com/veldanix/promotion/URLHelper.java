/*
 * Builds the HTTPS address of the waterfall for one ad type and one app package.
 */
package com.veldanix.promotion;

public class URLHelper {

    private static final String HOST = "www.promo-host.example";

    public static String getWaterfallURL(String adType, String packageName) {
        return "https://" + HOST + "/crosspromo/waterfall_android.php?type=" + adType + "&app=" + packageName;
    }
}
