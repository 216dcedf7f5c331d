/*
 * Loads one square promotion off the main thread and reports the result on it. The campaign JSON
 * is parsed into a Waterfall and its first app is kept; a video URL makes a video promotion, and
 * any other app an image promotion that also needs its logo file. Every path ends in report, so
 * the getters are meaningful only after the listener hears of success.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One square promotion: loads the campaign (a waterfall whose first app is the promoted one), and
 * the app's logo, as its image, when it has no video.
 */
public class Promotion {

    /**
     * The promotion being loaded, null when none.
     */
    public static Promotion promotion = null;

    public enum PromotionType {PROMOTION_TYPE_VIDEO, PROMOTION_TYPE_IMAGE}

    public interface PromotionLoadCallback {
        enum PromotionLoadError {TIMEOUT, DOWNLOAD_FAILED, INVALID_CAMPAIGN}
    }

    public interface Listener {
        void onPromotionLoaded(Promotion promotion);

        void onPromotionFailedToLoad(Promotion promotion, PromotionLoadCallback.PromotionLoadError error);
    }

    public PromotionType promotionType;
    public SquareVideo videoLoader;

    private final Activity activity;
    private final int timeoutMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shut down as soon as loadCampaign submits its task, so each Promotion runs one load; a
     * second loadCampaign call would be rejected by the executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Listener listener;
    private Waterfall.AdData app;
    private String imagePromotionPath;

    public Promotion(Activity activity, int timeoutMs) {
        this.activity = activity;
        this.timeoutMs = timeoutMs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadCampaign(final String url) {
        promotion = this;
        executor.execute(() -> {
            // Calls download directly rather than makeDownloadRequest, so the campaign is fetched
            // afresh even when cacheDir/square/campaign.json already exists.
            Downloader campaignDownloader = new Downloader(activity, handler, url, "campaign", "/square/");
            campaignDownloader.extension = ".json";
            // All three limits take timeoutMs, so with 3000 the whole transfer, not only each
            // read, is capped at 3000 ms.
            campaignDownloader.connectTimeout = timeoutMs;
            campaignDownloader.chunkTimeout = timeoutMs;
            campaignDownloader.downloadTimeout = timeoutMs;
            Result<File> result = campaignDownloader.download(campaignDownloader.getCacheFile());
            if (!(result instanceof Result.Success)) {
                report(errorOf(result));
                return;
            }
            try {
                File campaign = ((Result.Success<File>) result).data;
                Waterfall waterfall = new WaterfallParser(new String(Files.readAllBytes(campaign.toPath()), StandardCharsets.UTF_8)).parseJson();
                // A null waterfall or an empty app list leaves app null, which still reports
                // success with no promotion; only a read or parse exception gives
                // INVALID_CAMPAIGN.
                app = waterfall == null || waterfall.getApps().isEmpty() ? null : waterfall.getApps().get(0);
            } catch (Exception e) {
                report(PromotionLoadCallback.PromotionLoadError.INVALID_CAMPAIGN);
                return;
            }

            // A null or empty videoUrl with an app present takes the image branch; a non-empty one
            // falls through to report(null) with nothing downloaded.
            if (app != null && app.getVideoUrl() != null && !app.getVideoUrl().isEmpty()) {
                promotionType = PromotionType.PROMOTION_TYPE_VIDEO;
            } else if (app != null) {
                promotionType = PromotionType.PROMOTION_TYPE_IMAGE;
                // An existing appBundle.png under /square/ is returned without a download; this
                // callback runs on the main handler, and report then posts once more.
                new PhotoDownloader(activity, handler, app.getLogoImageUrl(), app.getAppBundle(), ".png", "/square/")
                        .makeDownloadRequest(image -> {
                            if (image instanceof Result.Success)
                                imagePromotionPath = ((Result.Success<File>) image).data.getPath();
                            report(image instanceof Result.Success ? null : errorOf(image));
                        });
                return;
            }
            report(null);
        });
        executor.shutdown();
    }

    /**
     * TimeOut, which also covers having no network, becomes TIMEOUT; any other non-success becomes
     * DOWNLOAD_FAILED.
     */
    private static PromotionLoadCallback.PromotionLoadError errorOf(Result<File> result) {
        return result instanceof Result.TimeOut ? PromotionLoadCallback.PromotionLoadError.TIMEOUT
                : PromotionLoadCallback.PromotionLoadError.DOWNLOAD_FAILED;
    }

    /**
     * Frees Promotion.promotion and tells the listener, on the main thread; no error means loaded.
     */
    private void report(final PromotionLoadCallback.PromotionLoadError error) {
        handler.post(() -> {
            // Cleared on failure too, so a failed load never stays in the static field.
            promotion = null;
            if (error == null && promotionType == PromotionType.PROMOTION_TYPE_VIDEO)
                videoLoader = new SquareVideo();
            if (listener == null)
                return;
            if (error == null)
                listener.onPromotionLoaded(this);
            else
                listener.onPromotionFailedToLoad(this, error);
        });
    }

    /**
     * Whether the campaign named an app.
     */
    public boolean hasPromotion() {
        return app != null;
    }

    public Waterfall.AdData getApp() {
        return app;
    }

    /**
     * Needs app to be set, so call only once hasPromotion is true.
     */
    public String getPackageName() {
        return app.getAppBundle();
    }

    public String getImagePromotionPath() {
        return imagePromotionPath;
    }

    /**
     * One more display of the promoted app, kept in SharedPreferences.
     */
    public void increaseDisplayCount() {
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        String key = "DisplayCount-" + app.getAppBundle();
        // A stored count of 2 becomes 3; commit writes synchronously, blocking the caller until
        // the file is saved.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
    }
}
