/*
 * Loads a promotional interstitial and shows it on screen. FetchInterstitialAds fetches and stores
 * a waterfall, an ordered list of ads. DownloadIfNecessaryAndDisplayVideo takes the ad at a
 * rotating index kept in SharedPreferences, starts downloads of its video and three images, and
 * starts PromotionActivity once all four files are present. Boolean fields shared by the download
 * callbacks record which parts are still pending and whether a load is running. A call made while
 * the same kind of work is running returns without calling back, and loading reports an error
 * until a waterfall has been fetched.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PromotionManager {

    Activity activity;
    private CustomInterstitial customInterstitial;
    private GsonBuilder gsonBuilder;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager; every
     * result for callers is posted through it, and it is also passed to each downloader.
     */
    Handler resultHandler = new Handler();
    /**
     * Both executors have a single thread, so tasks handed to one run one after another in
     * submission order; ad loads and waterfall fetches use separate queues.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
    ExecutorService executorServiceDownloadWaterfallForInter = Executors.newSingleThreadScheduledExecutor();
    /**
     * True from the start of an ad load until it is shown or fails; while it is true,
     * DownloadIfNecessaryAndDisplayVideo returns without calling back, and the download callbacks
     * stop at their guard once it turns false.
     */
    boolean isInterstitialLoading =false;

    /**
     * These four are set together when a load starts, and each is cleared only by a successful
     * result for its own file; the ad is shown once all four are false, whichever download
     * finishes last.
     */
    boolean isVideoLoading =false;
    boolean isIVHeaderLoading =false;
    boolean isLogoLoading =false;
    boolean isPlayLoading =false;
    private Waterfall interWaterfall;
    private SharedPreferences waterfallPreferences;
    private long startTime;
    /**
     * Key under which the index of the next ad to try is saved in WaterfallPreferences, so the
     * rotation survives a restart of the app.
     */
    private String WaterfallIndexSharedPreferences ="waterfall_index_inter_shared_preferences";
    /**
     * Guards FetchInterstitialAds in the same way isInterstitialLoading guards ad loads; it is
     * cleared on every outcome of the fetch.
     */
    boolean isWaterfallForInterLoading = false;

    private SharedPreferences userPreferences;
public PromotionManager(Activity _activity)
{
    this.activity = _activity;
    this.gsonBuilder = new GsonBuilder();
    waterfallPreferences = activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
    userPreferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion",  Context.MODE_PRIVATE);
    // Elapsed times logged after a load succeeds or fails are measured from this point, so they
    // count from construction rather than from the start of each load.
    startTime = System.currentTimeMillis();

}
    /**
     * Waterfall position of the ad being loaded; it is read from preferences at the start of each
     * load and saved again after it has been advanced.
     */
    int waterfallIndex = 0;

    /**
     * The new activity is used for later downloads and for starting PromotionActivity; both
     * SharedPreferences were obtained in the constructor and stay as they were.
     */
    public void setActivity(Activity _activity)
    {
        this.activity = _activity;
    }

    /**
     * Starts loading the ad at the saved index and, once the video and all three images are ready,
     * reports an impression, opens PromotionActivity and posts a Success holding the filled
     * CustomInterstitial. Failures post an Error through the handler. A call made while a load is
     * running returns at once and never invokes callback.
     */
    public void DownloadIfNecessaryAndDisplayVideo(final EventResultCallback eventCallback, final DownloadCallback<CustomInterstitial> callback)
    {
        if (!isInterstitialLoading)
        {
            // Without a fetched waterfall there is nothing to load; this branch returns before any
            // flag is set, so the next call can try again.
            if (interWaterfall == null)
            {
                Log.d("waterfall","waterfall does not exist");
                resultHandler.post(() ->callback.onComplete(new Result.Error<>(new Exception())));
                return;

            }
            if (interWaterfall.getApps().size() == 0)
            {
                Log.d("waterfall","waterfall is empty");
                resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                return;
            }

            // Stored on the shared singleton so that WhenEverythingIsLoaded can read it back
            // through GetEventResultCallback; each load replaces the callback registered by the
            // previous one.
            CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback = eventCallback;

            waterfallIndex = waterfallPreferences.getInt(WaterfallIndexSharedPreferences, 0);
            // A saved index can run past the list when the list has shrunk or the last ad was just
            // used; for example, with three ads and a saved 3 the load starts again at 0.
            if (waterfallIndex >= interWaterfall.getApps().size())
            {
                waterfallIndex = 0;
                Log.d("waterfall", "reset to first ad");
            }

            isInterstitialLoading = true;

            isVideoLoading = true;
            isIVHeaderLoading = true;
            isLogoLoading = true;
            isPlayLoading = true;
            // A new holder for each load. The four download callbacks fill its fields, and do
            // nothing once their load has ended or another has replaced it.
            customInterstitial = new CustomInterstitial();
            final CustomInterstitial load = customInterstitial;

            // The task reads waterfallIndex when it runs, which is after the field has been
            // checked and reset above.
            executorServiceDownloadVideo.execute(() -> {

                Waterfall.AdData adData = interWaterfall.getApps().get(waterfallIndex);
                // GetFileName keeps only the part after the last slash of each image URL, and that
                // part becomes the name of the cached file.
                String ivHeaderFilename = GetFileName(adData.getHeaderImageUrl());
                String ivLogoFilename = GetFileName(adData.getLogoImageUrl());
                String ivPlayFilename = GetFileName(adData.getPlayImageUrl());

                // The video downloader takes the bundle id where the photo downloaders take a file
                // name, and the cache fallback below recognises a video by the name bundle id plus
                // ".mp4".
                VideoDownloader downloader = new VideoDownloader(
                        activity, resultHandler, adData.getVideoUrl(), adData.getAppBundle(), "/interstitial/video/");
                PhotoDownloader ivHeaderDownloader = new PhotoDownloader(activity,
                        resultHandler, adData.getHeaderImageUrl(), ivHeaderFilename, ".png", "/common/header/");

                Log.d("logo url :", adData.getLogoImageUrl());
                PhotoDownloader ivLogoDownloader = new PhotoDownloader(activity,
                        resultHandler, adData.getLogoImageUrl(), ivLogoFilename, ".png", "/common/logo/");
                PhotoDownloader ivPlayDownloader = new PhotoDownloader(activity,
                        resultHandler, adData.getPlayImageUrl(), ivPlayFilename, ".png", "/common/play/");

                Log.d("URL CONNECTION", "starting video");
                downloader.makeDownloadRequest(result -> {
                    if (load != customInterstitial || !isInterstitialLoading) return;
                    // adData is set here together with the file, so once isVideoLoading is false
                    // SwitchToInterstitialActivity can read both the video path and the ad's
                    // fields.
                    if (result instanceof Result.Success)
                    {
                        Log.d("inter waterfall", "downloaded or already in cache");
                        File ad = ((Result.Success<File>) result).data;
                        customInterstitial.videoFile = ad;
                        customInterstitial.adData = adData;

                        isVideoLoading = false;
                        Log.d("path", ad.getPath());

                        if (isEverythingLoaded())
                        {
                            WhenEverythingIsLoaded();
                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                        }
                    }

                    if (result instanceof Result.Error)
                    {
                        Log.d("inter waterfall", "Download Failed");


                        // A failed download falls back to whatever video the downloader can find
                        // in its cache folder, so an ad can still be shown without network access.
                        downloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                            @Override
                            public void onComplete(Result<File> result) {
                                if (load != customInterstitial || !isInterstitialLoading) return;
                                if (result instanceof Result.Success)
                                {
                                    File ad = ((Result.Success<File>) result).data;

                                    boolean isAppBundleIdFound = false;
                                    // The cached video is matched to a waterfall entry by its file
                                    // name rather than taken to be the entry at waterfallIndex;
                                    // adData is replaced by the matching entry, so the impression
                                    // and the activity describe the video that is actually played.
                                    for (int i = 0; i < interWaterfall.getApps().size(); i++)
                                    {
                                        Log.d("CP bundle id", interWaterfall.getApps().get(i).getAppBundle());
                                        Log.d("CP bundle id", ad.getName());
                                        if(ad.getName().equals(interWaterfall.getApps().get(i).getAppBundle() + ".mp4"))
                                        {
                                            Log.d("CP bundle id", interWaterfall.getApps().get(i).getAppBundle());

                                            customInterstitial.adData = interWaterfall.getApps().get(i);
                                            isAppBundleIdFound = true;
                                            break;
                                        }



                                    }
                                    // When no entry matches the cached name, the load ends as a
                                    // failure of the other-reason kind, and the index advances so
                                    // that the next call tries the next ad.
                                    if (!isAppBundleIdFound)
                                    {
                                        IfAnythingGoesWrong(false);
                                        resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                                        return;
                                    }
                                    customInterstitial.videoFile = ad;
                                    isVideoLoading = false;
                                    Log.d("path", ad.getPath());
                                    if (isEverythingLoaded())
                                    {
                                        WhenEverythingIsLoaded();
                                        resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                                    }
                                }

                                if (result instanceof Result.Error)
                                {
                                    IfAnythingGoesWrong(false);
                                    resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                                }
                            }
                        });

                    }

                    if (result instanceof Result.TimeOut)
                    {
                        Log.d("inter waterfall", "Download timed out");
                        Log.d("inter waterfall", "Trying to retreive video in cache folder ...");

                        // A timeout takes the same cache route as an error, and both the match
                        // against the waterfall and the failure handling are repeated unchanged.
                        downloader.TryToRetrieveFileInCache(new DownloadCallback<File>(){
                            @Override
                            public void onComplete(Result<File> result) {
                                if (load != customInterstitial || !isInterstitialLoading) return;
                                if (result instanceof Result.Success)
                                {
                                    File ad = ((Result.Success<File>) result).data;

                                    boolean isAppBundleIdFound = false;
                                    for (int i = 0; i < interWaterfall.getApps().size(); i++)
                                    {
                                        Log.d("CP bundle id", interWaterfall.getApps().get(i).getAppBundle());
                                        Log.d("CP bundle id", ad.getName());
                                        if(ad.getName().equals(interWaterfall.getApps().get(i).getAppBundle() + ".mp4"))
                                        {
                                            Log.d("CP bundle id", interWaterfall.getApps().get(i).getAppBundle());

                                            customInterstitial.adData = interWaterfall.getApps().get(i);
                                            isAppBundleIdFound = true;
                                            break;
                                        }



                                    }
                                    if (!isAppBundleIdFound)
                                    {
                                        IfAnythingGoesWrong(false);
                                        resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                                        return;
                                    }
                                    customInterstitial.videoFile = ad;
                                    isVideoLoading = false;
                                    Log.d("path", ad.getPath());
                                    if (isEverythingLoaded())
                                    {
                                        WhenEverythingIsLoaded();
                                        resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                                    }
                                }

                                if (result instanceof Result.Error)
                                {
                                    IfAnythingGoesWrong(false);
                                    resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                                }

                            }
                        });
                    }
                });

                Log.d("URL CONNECTION", "starting header");
                // The header image is required as well; isIVHeaderLoading is cleared only when a
                // file is returned, so a missing header keeps the ad from being shown.
                ivHeaderDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                    @Override
                    public void onComplete(Result<File> result) {
                        if (load != customInterstitial || !isInterstitialLoading) return;
                        if (result instanceof Result.Success)
                        {
                            Log.d("inter waterfall", "downloaded or already in cache");
                            File ivHeader = ((Result.Success<File>) result).data;
                            Log.d("path", ivHeader.getPath());
                            customInterstitial.ivHeaderFile= ivHeader;

                            isIVHeaderLoading = false;

                            if (isEverythingLoaded())
                            {
                                WhenEverythingIsLoaded();
                                resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                            }

                        }
                        if (result instanceof Result.Error)
                        {
                            Log.d("inter waterfall", "Download Failed");
                            // Clearing the loading flag makes the guard of the other three
                            // callbacks from this load return early, so they add no further
                            // results.
                            isInterstitialLoading = false;

                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }
                        if (result instanceof Result.TimeOut)
                        {
                            Log.d("inter waterfall", "Download timed out");
                            isInterstitialLoading = false;

                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));

                        }
                    }
                });

                Log.d("URL CONNECTION", "starting logo");
                ivLogoDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                    @Override
                    public void onComplete(Result<File> result) {
                        if (load != customInterstitial || !isInterstitialLoading) return;
                        if (result instanceof Result.Success)
                        {
                            Log.d("inter waterfall", "ivlogo downloaded or already in cache");
                            File ivLogo = ((Result.Success<File>) result).data;
                            Log.d("path", ivLogo.getPath());
                            customInterstitial.ivLogoFile = ivLogo;
                            isLogoLoading = false;

                            if (isEverythingLoaded())
                            {
                                WhenEverythingIsLoaded();
                                resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                            }
                        }
                        // IfAnythingGoesWrong advances and saves the index and ends the load, so
                        // the next call starts with the following ad.
                        if (result instanceof Result.Error)
                        {
                            Log.d("inter waterfall", "ivlogo Download Failed: " + ((Result.Error<File>) result).exception.getMessage());

                            IfAnythingGoesWrong(false);
                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }
                        if (result instanceof Result.TimeOut)
                        {
                            Log.d("inter waterfall", "ivlogo Download timed out");

                            // Passing true only changes the wording of the timing log; the index
                            // advances and the load ends exactly as for an error.
                            IfAnythingGoesWrong(true);
                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }
                    }
                });

                Log.d("URL CONNECTION", "starting play");
                ivPlayDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                    @Override
                    public void onComplete(Result<File> result) {
                        if (load != customInterstitial || !isInterstitialLoading) return;
                        if (result instanceof Result.Success)
                        {
                            Log.d("inter waterfall", "ivplay downloaded or already in cache");
                            File ivPlay = ((Result.Success<File>) result).data;
                            Log.d("path", ivPlay.getPath());
                            customInterstitial.ivPlayFile = ivPlay;
                            isPlayLoading = false;

                            if (isEverythingLoaded())
                            {
                                WhenEverythingIsLoaded();
                                resultHandler.post(() -> callback.onComplete(new Result.Success<>(customInterstitial)));
                            }
                        }
                        if (result instanceof  Result.Error)
                        {
                            Log.d("inter waterfall", "ivplay Download Failed");

                            IfAnythingGoesWrong(false);
                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }
                        if (result instanceof  Result.TimeOut)
                        {
                            Log.d("inter waterfall", "ivplay Download timed out");

                            // As with the logo, a timeout of the play image differs from an error
                            // only in the log message.
                            IfAnythingGoesWrong(true);
                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }
                    }
                });
                Log.d("finished", "finished");
            });
        }
    }

    /**
     * True only once all four parts have been stored, which is what SwitchToInterstitialActivity
     * needs before it reads the four file paths.
     */
    private boolean isEverythingLoaded() {
        return !isVideoLoading &&!isIVHeaderLoading && !isLogoLoading && !isPlayLoading;
    }

    /**
     * Returns the text after the last '/', for example "img/header.png" gives "header.png" (slash
     * at index 3); when the only slash is at index 0, as in "/logo.png", or when there is none at
     * all, the result is an empty string.
     */
    private String GetFileName(String file_url) {
        String filename = "";
        int f = file_url.lastIndexOf('/');
        if (f > 0)
            filename = file_url.substring(f+1);
        return filename;
    }

    /**
     * Runs once for each load, from whichever download completes the set. It advances and saves
     * the index, reports an impression if an event callback is registered, opens the activity, and
     * clears the loading flag only at the very end, so the guard of any late callback still sees
     * the load as running until the activity has been started.
     */
    private void WhenEverythingIsLoaded() {
        // Advancing on success rotates the waterfall, so the next load shows the next ad instead
        // of repeating this one.
        waterfallIndex++;
        CommitSharedPreferences();
        long timer = System.currentTimeMillis() - startTime;
        Log.d("VeldanixNativeSDK Timer", "CP Load Success, timer: " + timer + "ms");

        PromotionActivity.PromotionActivityCallbacks callbacks = GetCallbacks();
        Log.d("CP android", "INTER");
        if (callbacks != null)
        {
            if (GetEventResultCallback() != null) {
                String dateAndTime = GetCurrentDateAndTime();
                String deviceId = GetDeviceId();
                String data = GetData(deviceId, dateAndTime);
                GetEventResultCallback().OnResult(data);
                Log.d("CP android", "INTER");
            }
        }

        SwitchToInterstitialActivity(customInterstitial);

        isInterstitialLoading = false;
    }

    /**
     * Only checks whether the key holds any string in the user preferences; an empty string still
     * counts as present.
     */
    public boolean HasAppOpenAdvertisement() {
        return userPreferences.getString("X-AppOpen-Enabled", null) != null;
    }

    private int GetWaterfallIndex()
    {
        return waterfallIndex;
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded; the result is ignored
     * here, so a failed write shows up only as a stale index on the next start.
     */
    private void CommitSharedPreferences() {
        SharedPreferences.Editor editor = waterfallPreferences.edit();
        editor.putInt(WaterfallIndexSharedPreferences, waterfallIndex);
        editor.commit();
    }

    private PromotionActivity.PromotionActivityCallbacks GetCallbacks() {
        return CallbackHandler.getInstance().callbacks;
    }

    private EventResultCallback GetEventResultCallback() {
        return CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback;
    }

    /**
     * The date is formatted to the second in UTC, without a zone suffix; Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    private String GetCurrentDateAndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Reads Settings.Secure.ANDROID_ID, the identifier Android gives the device for this app's
     * signing key and user.
     */
    private String GetDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Serialises an ImpressionInter event with Gson; the ad's bundle id fills two of the
     * positional fields, and the host app's own package name fills another. The field order must
     * match the NativeData constructor.
     */
    private String GetData(String deviceId, String dateAndTime) {
        Gson gson = gsonBuilder.create();
        return gson.toJson(new EventResultCallback
                .NativeData
                (EventType.ImpressionInter.toString(),
                 deviceId,
                 activity.getPackageName(),
                 GetPackageName(),
                 GetVideoUrl(),
                 dateAndTime,
                 GetPackageName(),
                 "Inter",
                 GetAdName()));
    }


    /**
     * These getters read customInterstitial.adData and so depend on a successful load having set
     * it; WhenEverythingIsLoaded calls them only after that has happened.
     */
    private String GetPackageName() {
        return customInterstitial.adData.getAppBundle();
    }

    private String GetVideoUrl() {
        return customInterstitial.adData.getVideoUrl();
    }

    private String GetWaterfallName() {
        return customInterstitial.adData.getWaterfallName();
    }

    private String GetAdName() {
        return customInterstitial.adData.getAdName();
    }

    /**
     * isTimeOut only selects the log message. The index advances past the failing ad so that the
     * next call does not retry it straight away, and the loading flag is cleared so that a new
     * load can begin.
     */
    private void IfAnythingGoesWrong(boolean isTimeOut) {
        long timer = System.currentTimeMillis() - startTime;
        if (isTimeOut)
        {
            Log.d("VeldanixNativeSDK Timer", "CP Fail load TimeOut, timer: " + timer + "ms");
        } else
        {
            Log.d("VeldanixNativeSDK Timer", "CP Fail load Other Reason, timer: " + timer + "ms");
        }

        waterfallIndex++;
        CommitSharedPreferences();
        isInterstitialLoading = false;
    }





    /**
     * Fetches the interstitial waterfall on its own executor and stores it in interWaterfall,
     * which DownloadIfNecessaryAndDisplayVideo needs before it can load anything. Every outcome is
     * forwarded unchanged through the handler, and a call made while a fetch is running returns
     * without calling back.
     */
    public void FetchInterstitialAds(DownloadCallback<Waterfall> callback)
    {

        if (!isWaterfallForInterLoading) {
            isWaterfallForInterLoading = true;
            Log.d("app bundle:", activity.getPackageName());
            executorServiceDownloadWaterfallForInter.execute(() -> {

                    //Initialize the downloads
                    String interWaterfallURL = URLHelper.getWaterfallURL("interstitial", activity.getPackageName());

                    // The waterfall held so far, null before the first fetch, is passed to the
                    // downloader together with a cache folder path.
                    WaterfallDownloader wDownloader =
                            new WaterfallDownloader(activity, resultHandler, interWaterfallURL, "interstitialWaterfall", interWaterfall,"/interstitial/waterfall/",true);
                    //Start the downloads
                    wDownloader.makeWaterfallRequest(new DownloadCallback<Waterfall>() {
                        @Override
                        public void onComplete(Result<Waterfall> result) {
                            if (result instanceof Result.Success) {
                                Log.d("downloaded", "waterfall inter downloaded or already in cache");
                                // Stored before the callback is posted, so a caller can start an
                                // ad load straight from its onComplete.
                                interWaterfall = ((Result.Success<Waterfall>) result).data;
                                isWaterfallForInterLoading = false;
                                resultHandler.post(() -> callback.onComplete(result));
                            }
                            if (result instanceof Result.Error) {
                                Log.d("Fail", "waterfall inter Download Failed");
                                isWaterfallForInterLoading = false;
                                resultHandler.post(() -> callback.onComplete(result));

                            }

                            if (result instanceof Result.TimeOut) {
                                Log.d("TimeOut", "waterfall inter Download failed");
                                isWaterfallForInterLoading = false;
                                resultHandler.post(() -> callback.onComplete(result));

                            }
                        }
                    });

                Log.d("finished", " executorServiceDownloadWaterfallForInter finished");

            });
        }

    }

    /**
     * Passes file paths and ad fields as string extras rather than the objects themselves; every
     * file and adData must be non-null here, which isEverythingLoaded guarantees on the only path
     * that calls this method.
     */
    private void SwitchToInterstitialActivity(CustomInterstitial customInterstitial)
    {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra("videoFilePath", customInterstitial.videoFile.getPath());
        intent.putExtra("headerFilePath", customInterstitial.ivHeaderFile.getPath());
        intent.putExtra("logoFilePath", customInterstitial.ivLogoFile.getPath());
        intent.putExtra("playFilePath", customInterstitial.ivPlayFile.getPath());
        intent.putExtra("bundleId",customInterstitial.adData.getAppBundle());
        intent.putExtra("videoURL",customInterstitial.adData.getVideoUrl());
        intent.putExtra("waterfallName",customInterstitial.adData.getWaterfallName());
        intent.putExtra("AdName",customInterstitial.adData.getName());

        activity.startActivity(intent);
        // A fade-in animation replaces the default transition for the incoming screen, and 0 means
        // no animation for the outgoing one.
        activity.overridePendingTransition(R.anim.fade_in,0);
    }



}
