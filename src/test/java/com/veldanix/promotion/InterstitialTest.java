/*
 * Tests the interstitial flow of PromotionManager under Robolectric against the ad server that
 * PromoServerHelper runs. Each test fetches the waterfall through WaterfallTest and calls show to
 * request an ad. It then checks the Result, the started PromotionActivity Intent, the events
 * passed to the game and the waterfall index stored in SharedPreferences. Several tests first
 * delete or rewrite served files to force a failure.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends PromoServerHelper {

    private Activity activity;
    private PromotionManager manager;
    private final List<String> events = new ArrayList<>();
    private final List<Result<CustomInterstitial>> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Restores the served files before each test, since tests delete or rewrite them.
        reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new PromotionManager(activity);
    }

    /**
     * Counts the results that came before the call, so it returns this call's own result after
     * waiting on the main looper for it.
     */
    private Result<CustomInterstitial> show() throws InterruptedException {
        int before = results.size();
        manager.DownloadIfNecessaryAndDisplayVideo(events::add, results::add);
        await(() -> results.size() > before);
        return results.get(before);
    }

    private int savedIndex() {
        // -1 means the index was never written.
        return activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE)
                .getInt("waterfall_index_inter_shared_preferences", -1);
    }

    private Intent shown() {
        // Takes the next started activity from the shadow, so each call consumes one launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void showsTheAdsOfTheWaterfallInTurnAndReportsTheImpression() throws Exception {
        WaterfallTest.fetch(manager);

        assertTrue(show() instanceof Result.Success);
        Intent intent = shown();
        for (String extra : List.of("videoFilePath", "headerFilePath", "logoFilePath", "playFilePath"))
            assertTrue(extra, new File(intent.getStringExtra(extra)).isFile());
        assertEquals("com.example.puzzle", intent.getStringExtra("bundleId"));
        // The launch must use the fade_in enter transition.
        assertEquals(R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(1, events.size());
        for (String part : List.of("ImpressionInter", "com.example.puzzle", "puzzle_inter_1"))
            assertTrue(events.get(0), events.get(0).contains(part));
        // After the first ad is shown the stored index is 1, and the next show picks the racing
        // ad.
        assertEquals(1, savedIndex());

        assertTrue(show() instanceof Result.Success);
        assertEquals("com.example.racing", shown().getStringExtra("bundleId"));
    }

    @Test
    public void promotionActivityShowsTheAdAndATapOpensItsStorePage() throws Exception {
        WaterfallTest.fetch(manager);
        show();
        Intent intent = shown();

        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();

        for (int id : new int[] {R.id.iv_header, R.id.iv_logo, R.id.iv_play})
            assertNotNull(((BitmapDrawable) ((ImageView) promotion.findViewById(id)).getDrawable()).getBitmap());
        VideoView video = promotion.findViewById(R.id.video_view);
        assertEquals(intent.getStringExtra("videoFilePath"), shadowOf(video).getVideoPath());
        promotion.findViewById(R.id.iv_play).performClick();
        assertEquals("market://details?id=com.example.puzzle", shadowOf(promotion).getNextStartedActivity().getDataString());
    }

    @Test
    public void noWaterfallOrAnEmptyOneGivesError() throws Exception {
        // Before any fetch there is no waterfall, so the request gives Error.
        assertTrue(show() instanceof Result.Error);

        Files.writeString(served(WaterfallTest.WATERFALL), "{\"apps\":[]}");
        WaterfallTest.fetch(manager);
        assertTrue(show() instanceof Result.Error);
    }

    @Test
    public void aMissingLogoAndPlayGiveOneErrorAndMoveOnOnce() throws Exception {
        Files.delete(served("crosspromo/media/puzzle_logo.png"));
        Files.delete(served("crosspromo/media/play.png"));
        WaterfallTest.fetch(manager);

        assertTrue(show() instanceof Result.Error);
        // Keeps the looper running 500 ms longer, so that a second result, had one been posted,
        // would show up in results.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, results.size());
        // The ad was passed over once, giving one Error and a single step of the index.
        assertEquals(1, savedIndex());
    }

    @Test
    public void aMissingHeaderGivesErrorAndKeepsTheAd() throws Exception {
        Files.delete(served("crosspromo/media/puzzle_header.png"));
        WaterfallTest.fetch(manager);

        assertTrue(show() instanceof Result.Error);
        // A missing header fails the load without writing the index, so the same ad is tried
        // again.
        assertEquals(-1, savedIndex());
    }

    @Test
    public void lateDownloadsOfAFailedLoadLeaveTheNextLoadAlone() throws Exception {
        Files.delete(served("crosspromo/media/puzzle_header.png"));
        Path waterfall = served(WaterfallTest.WATERFALL);
        try (ServerSocket silent = new ServerSocket(0)) {
            // The first ad's logo waits on a server that never answers, until it closes.
            Files.writeString(waterfall, Files.readString(waterfall).replace(
                    "https://www.promo-host.example/crosspromo/media/puzzle_logo.png",
                    "http://localhost:" + silent.getLocalPort() + "/logo.png"));
            WaterfallTest.fetch(manager);
            assertTrue(show() instanceof Result.Error);
        }
        // The logo's failure comes in before the next load starts.
        Thread.sleep(500);
        // With the index set to 1 by hand the next load is the racing ad, so the checks below show
        // that the late logo failure neither took this result nor moved the index past 2.
        activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit()
                .putInt("waterfall_index_inter_shared_preferences", 1).commit();

        assertTrue(show() instanceof Result.Success);
        assertEquals("com.example.racing", shown().getStringExtra("bundleId"));
        assertEquals(2, savedIndex());
    }

    @Test
    public void aMissingVideoFallsBackToTheCachedVideoOfAnotherAd() throws Exception {
        WaterfallTest.fetch(manager);
        show();
        shown();
        // The puzzle ad's video is already cached and the racing video is gone from the server, so
        // the next show must fall back to the cached puzzle video and show the puzzle ad.
        Files.delete(served("crosspromo/media/racing.mp4"));

        assertTrue(show() instanceof Result.Success);
        assertEquals("com.example.puzzle", shown().getStringExtra("bundleId"));
    }

    @Test
    public void aCachedVideoOfNoAdInTheWaterfallGivesError() throws Exception {
        // A cached video named after a bundle outside the waterfall must not serve as a fallback
        // when the first ad's video is gone from the server.
        File videos = new File(activity.getCacheDir(), "interstitial/video");
        videos.mkdirs();
        Files.writeString(new File(videos, "com.example.other.mp4").toPath(), "video");
        Files.delete(served("crosspromo/media/puzzle.mp4"));
        WaterfallTest.fetch(manager);

        assertTrue(show() instanceof Result.Error);
    }
}
