package com.veldanix.promotion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The request headers that describe the device and the app to the ad server.
 */
public class DeviceInformation {

    private final Context context;

    public DeviceInformation(Context context) {
        this.context = context;
    }

    /**
     * Returns a new map on each call. X-App-Version is left out when the version name is null or
     * the package manager does not know the package.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Device-Model", Build.MANUFACTURER + " " + Build.MODEL);
        headers.put("X-Android-Version", Build.VERSION.RELEASE);
        headers.put("X-App-Package", context.getPackageName());
        // Takes a BCP 47 tag from the default locale, such as en-US.
        headers.put("Accept-Language", Locale.getDefault().toLanguageTag());
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null)
                headers.put("X-App-Version", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // No version header for an app that the package manager does not know.
        }
        return headers;
    }
}
