/*
 * Runs the library end to end the way a host game would, printing what each call gives instead of
 * asserting: first the interstitial flow through PromotionManager, then the square flow through
 * SquareHelper, both on one Activity. The interstitial part fetches the waterfall, then asks twice
 * for an interstitial. When one is started, it builds the started PromotionActivity from its
 * intent to report what it shows and where its play button leads. The square part fetches, shows,
 * moves and destroys a square found among the window views.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Unity game's part: it loads this library into an Activity and calls it as the game
 * does, printing each result. Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends PromoServerHelper {

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        interstitial(game);
        square(game);
    }

    private void interstitial(Activity game) throws Exception {
        PromotionManager manager = new PromotionManager(game);
        // Printed before and after FetchInterstitialAds to show whether the fetch sets the flag.
        System.out.println("HasAppOpenAdvertisement before the fetch: " + manager.HasAppOpenAdvertisement());

        AtomicReference<Result<Waterfall>> waterfall = new AtomicReference<>();
        manager.FetchInterstitialAds(waterfall::set);
        await(() -> waterfall.get() != null);
        System.out.println("FetchInterstitialAds: " + waterfall.get().getClass().getSimpleName());
        // Only a Success carries the waterfall; an Error is printed by its class name alone.
        if (waterfall.get() instanceof Result.Success) {
            for (Waterfall.AdData app : ((Result.Success<Waterfall>) waterfall.get()).data.getApps())
                System.out.println("  app " + app.getAppBundle() + " (" + app.getName() + "), ad " + app.getAdName());
        }
        System.out.println("HasAppOpenAdvertisement: " + manager.HasAppOpenAdvertisement());

        // Two display attempts in a row on the same manager; each waits for its own result
        // callback.
        for (int ad = 0; ad < 2; ad++) {
            AtomicReference<Result<CustomInterstitial>> result = new AtomicReference<>();
            manager.DownloadIfNecessaryAndDisplayVideo(
                    data -> System.out.println("EventResultCallback.OnResult: " + data), result::set);
            await(() -> result.get() != null);
            System.out.println("DownloadIfNecessaryAndDisplayVideo: " + result.get().getClass().getSimpleName());

            // The started intent, if any, is how the library opens its interstitial; with none
            // there is nothing to inspect and the loop moves on.
            Intent intent = shadowOf(game).getNextStartedActivity();
            if (intent == null)
                continue;
            // Builds the PromotionActivity from that intent so its views can be read: the
            // VideoView path, the sizes of the three images and the target of a tap on play.
            PromotionActivity shown = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
            System.out.println("PromotionActivity shows " + intent.getStringExtra("bundleId")
                    + ": video " + shadowOf((VideoView) shown.findViewById(R.id.video_view)).getVideoPath()
                    + ", header " + size(shown, R.id.iv_header) + ", logo " + size(shown, R.id.iv_logo)
                    + ", play " + size(shown, R.id.iv_play));
            shown.findViewById(R.id.iv_play).performClick();
            System.out.println("  a tap on play opens " + shadowOf(shown).getNextStartedActivity().getDataString());
        }
    }

    /**
     * Width x height of the bitmap in the ImageView with that id, or "none" when the view has no
     * drawable.
     */
    private static String size(Activity activity, int id) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        return image == null ? "none" : image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight();
    }

    /**
     * Unlike the per-URL media info in SquareTest, this provider answers for any data source, so
     * whatever video URL the campaign names gets a one-second duration.
     */
    private void square(Activity game) throws Exception {
        // A device's decoder would read the video; here every URL is a one-second video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SquareHelper helper = SquareHelper.GetInstance();
        helper.SetActivity(game);

        AtomicReference<Square.OnSquareLoadedCallback.SquareLoadResult> loaded = new AtomicReference<>();
        helper.FetchSquare(game, loaded::set);
        await(() -> loaded.get() != null);
        System.out.println("FetchSquare: " + loaded.get());

        ShadowWindowManagerImpl windowManager = Shadow.extract(game.getWindowManager());
        // The last Square in the window, or null when the fetch added none, in which case the
        // square steps are skipped.
        Square square = null;
        for (View view : windowManager.getViews())
            if (view instanceof Square)
                square = (Square) view;
        if (square == null)
            return;

        helper.ShowSquare();
        // The print checks getMediaPlayer for null before asking whether it plays.
        SquareVideo.VideoSurfaceView video = (SquareVideo.VideoSurfaceView) square.getChildAt(1);
        System.out.println("ShowSquare: visible " + (square.getVisibility() == View.VISIBLE)
                + ", video playing " + (video.getMediaPlayer() != null && video.getMediaPlayer().isPlaying()));

        // The printed layout params show how x 40, y 60 and 300 by 300 are applied to the window.
        helper.SetSquareTransform(40, 60, 300, 300, false);
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) square.getLayoutParams();
        System.out.println("SetSquareTransform: x " + layout.x + ", y " + layout.y + ", " + layout.width + "x" + layout.height);

        helper.DestroySquare();
        System.out.println("DestroySquare: still in the window " + windowManager.getViews().contains(square));
    }
}
