package com.veldanix.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class Utils {

    /**
     * Opens the store page of the app: the market link, or the web store page where no store app
     * takes it.
     */
    public static void openStore(Activity activity, String packageName) {
        try {
            // A store app handles the market scheme. When none is installed,
            // ActivityNotFoundException is thrown and the web page opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // This call can throw as well, when no app handles https.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    /**
     * Null when the file can't be read as an image.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
