/*
 * Drives SquareHelper through a square's life on a Robolectric Activity. Each test fetches against
 * files served by the promo server, then finds the Square among the window manager's views rather
 * than in the activity's layout. Load results pile up in one list per test, so fetch(n) waits for
 * the n-th result in total, not for n new ones. The tests check the load result, visibility, the
 * display count kept in shared preferences, the window layout, the store intent and teardown, plus
 * the failure and retry paths.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veldanix.promotion.Square.OnSquareLoadedCallback.SquareLoadResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SquareTest extends PromoServerHelper {

    static final String VIDEO_URL = "http://www.promo-host.example/crosspromo/media/racing.mp4";
    static final String CAMPAIGN = "crosspromo/interstitiel_android.php";

    private Activity activity;
    private final SquareHelper helper = SquareHelper.GetInstance();
    /**
     * Every callback result of the test, in order; fetch appends to it and nothing clears it.
     */
    private final List<SquareLoadResult> results = new ArrayList<>();

    /**
     * Runs before each test: the media info is registered before the activity and helper are set,
     * and SetActivity binds the shared helper to this test's new activity. Robolectric's
     * MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay.
     */
    @Before
    public void setUp() throws Exception {
        reset();
        // What a device's decoder would tell of the campaign's video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO_URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.SetActivity(activity);
    }

    /**
     * Starts a fetch whose callback adds to results, then blocks until the total reaches count, so
     * a test's second fetch passes 2.
     */
    private void fetch(int count) throws InterruptedException {
        helper.FetchSquare(activity, results::add);
        await(() -> results.size() >= count);
    }

    /**
     * Views added to the window manager, read through Robolectric's shadow of the activity's
     * window service.
     */
    private List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * The first Square among the window views; fails the test when the fetch added none.
     */
    private Square square() {
        for (View view : windowViews())
            if (view instanceof Square)
                return (Square) view;
        throw new AssertionError("No square in the window");
    }

    @Test
    public void videoSquareLoadsShowsMovesOpensTheStoreAndGoes() throws Exception {
        fetch(1);
        assertEquals(List.of(SquareLoadResult.LOAD_VIDEO), results);
        Square square = square();
        assertEquals(View.INVISIBLE, square.getVisibility());
        // For a video campaign, child 1 of the square is the video surface.
        SquareVideo.VideoSurfaceView video = (SquareVideo.VideoSurfaceView) square.getChildAt(1);

        helper.ShowSquare();
        assertEquals(View.VISIBLE, square.getVisibility());
        assertTrue(video.getMediaPlayer().isPlaying());
        // ShowSquare counts one display of com.example.racing in the preferences file named after
        // the package plus ".promotion".
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getInt("DisplayCount-com.example.racing", 0));

        // x 10, y 20, width 200 and height 150 land unchanged in the window layout params.
        helper.SetSquareTransform(10, 20, 200, 150, false);
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) square.getLayoutParams();
        assertEquals(List.of(10, 20, 200, 150), List.of(layout.x, layout.y, layout.width, layout.height));

        square.performClick();
        assertEquals("market://details?id=com.example.racing", shadowOf(activity).getNextStartedActivity().getDataString());

        helper.DestroySquare();
        assertFalse(windowViews().contains(square));
        // After DestroySquare the square is gone from the window and its media player is in the
        // END state.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(video.getMediaPlayer())).getState());
    }

    @Test
    public void imageCampaignShowsItsImage() throws Exception {
        // Replacing the served campaign with an app that has a logo image and no video makes the
        // load an image one.
        Files.writeString(served(CAMPAIGN), "{\"apps\":[{\"appBundle\":\"com.example.puzzle\","
                + "\"logoImageUrl\":\"http://www.promo-host.example/crosspromo/media/puzzle_logo.png\"}]}");

        fetch(1);

        assertEquals(List.of(SquareLoadResult.LOAD_IMAGE), results);
        // Child 2 is the image view, holding the decoded logo.
        ImageView image = (ImageView) square().getChildAt(2);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void callsFromTheGamesThreadAfterADestroyDoNothing() throws Exception {
        fetch(1);
        Square square = square();
        // The calls come from a worker thread, as a game's would; idling the main looper
        // afterwards runs anything they posted to the main thread before the check.
        Thread game = new Thread(() -> {
            helper.DestroySquare();
            helper.ShowSquare();
            helper.SetSquareTransform(10, 20, 200, 150, false);
            helper.DestroySquare();
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(windowViews().contains(square));
    }

    @Test
    public void noNetworkNoCampaignOrAVideoThatCannotBeSetFailsToLoad() throws Exception {
        // Three failures in a row, each from a different cause, so the list holds three
        // LOAD_FAILED.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first fetch fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fetch(1);

        // The network comes back, so the second failure comes from the missing campaign file.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Files.delete(served(CAMPAIGN));
        fetch(2);

        reset();
        // The shadow player throws IOException when it is given VIDEO_URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VIDEO_URL), new IOException("Unreachable"));
        fetch(3);

        assertEquals(List.of(SquareLoadResult.LOAD_FAILED, SquareLoadResult.LOAD_FAILED, SquareLoadResult.LOAD_FAILED), results);
    }

    @Test
    public void waitsWhileAnotherPromotionLoads() throws Exception {
        // While Promotion.promotion is set, the fetch reports LOAD_FAILED at once but is tried
        // again later.
        Promotion.promotion = new Promotion(activity, 5000);
        fetch(1);
        assertEquals(List.of(SquareLoadResult.LOAD_FAILED), results);

        Promotion.promotion = null;
        // Clearing the field and moving the main looper on by five seconds lets the retry load the
        // video as the second result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> results.size() == 2);
        assertEquals(SquareLoadResult.LOAD_VIDEO, results.get(1));
    }
}
