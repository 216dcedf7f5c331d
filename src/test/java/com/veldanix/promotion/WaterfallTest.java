/*
 * Tests FetchInterstitialAds against the served waterfall file. It checks the apps and app-open
 * flag the fetch gives, the cache file kept under the cache dir, how the served ETag and a 304 let
 * that cache answer, the reset of the stored waterfall index when the served content changes, and
 * the fallbacks when the file is missing or not JSON. Each test starts from reset() with a fresh
 * activity and manager.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest extends PromoServerHelper {

    static final String WATERFALL = "crosspromo/waterfall_android.php";

    private Activity activity;
    private PromotionManager manager;

    @Before
    public void setUp() throws Exception {
        reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new PromotionManager(activity);
    }

    /**
     * Starts a fetch, blocks until the callback has set a result, then returns it.
     */
    static Result<Waterfall> fetch(PromotionManager manager) throws InterruptedException {
        AtomicReference<Result<Waterfall>> result = new AtomicReference<>();
        manager.FetchInterstitialAds(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Bundle ids in waterfall order; the cast throws, failing the test, when the result is an
     * Error.
     */
    private static List<String> bundles(Result<Waterfall> result) {
        return ((Result.Success<Waterfall>) result).data.getApps().stream()
                .map(Waterfall.AdData::getAppBundle).collect(Collectors.toList());
    }

    /**
     * File the tests read and edit as the manager's stored copy of the last waterfall.
     */
    private File cachedWaterfall() {
        return new File(activity.getCacheDir() + "/interstitial/waterfall/", "interstitialWaterfall.json");
    }

    @Test
    public void fetchGivesTheServedAppsAndTheAppOpenFlag() throws Exception {
        assertFalse(manager.HasAppOpenAdvertisement());

        Result<Waterfall> result = fetch(manager);

        assertEquals(List.of("com.example.puzzle", "com.example.racing"), bundles(result));
        assertTrue(manager.HasAppOpenAdvertisement());
    }

    @Test
    public void secondFetchSendsTheTagAndAnswersFromTheCacheOn304() throws Exception {
        // The served file is unchanged, so its ETag still matches the one sent with the next
        // request and the server answers 304 with no body.
        fetch(manager);
        // Only a 304 leaves this edited cache standing in for the server's waterfall.
        Files.writeString(cachedWaterfall().toPath(), "{\"apps\":[{\"appBundle\":\"com.example.cached\"}]}");

        assertEquals(List.of("com.example.cached"), bundles(fetch(manager)));
    }

    @Test
    public void aChangedWaterfallStartsAgainAtTheFirstAd() throws Exception {
        fetch(manager);
        // Moves the stored index off 0 so that its reset can be seen.
        activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit()
                .putInt("waterfall_index_inter_shared_preferences", 1).commit();
        Path served = served(WATERFALL);
        // Appending a newline changes the content and with it the server's SHA-256 based ETag, so
        // the next fetch gets 200 with a new body instead of 304.
        Files.writeString(served, Files.readString(served) + "\n");

        fetch(manager);

        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE)
                .getInt("waterfall_index_inter_shared_preferences", -1));
    }

    @Test
    public void aMissingWaterfallGivesErrorOrTheCachedOne() throws Exception {
        Files.delete(served(WATERFALL));
        // With no cache yet, a 404 gives Result.Error.
        assertTrue(fetch(manager) instanceof Result.Error);

        reset();
        // After reset(), this fetch succeeds and writes the cache, which answers the next 404.
        fetch(manager);
        Files.delete(served(WATERFALL));
        assertEquals(List.of("com.example.puzzle", "com.example.racing"), bundles(fetch(manager)));
    }

    @Test
    public void aBodyThatIsNotJsonLeavesTheCachedFile() throws Exception {
        fetch(manager);
        String cached = Files.readString(cachedWaterfall().toPath());
        // The new content gets a new ETag, so the manager receives 200 and a body it cannot parse.
        Files.writeString(served(WATERFALL), "<html>Service unavailable</html>");

        assertEquals(List.of("com.example.puzzle", "com.example.racing"), bundles(fetch(manager)));
        // The cache file is left byte for byte as it was.
        assertEquals(cached, Files.readString(cachedWaterfall().toPath()));
    }
}
