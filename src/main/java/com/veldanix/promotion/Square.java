/*
 * Shows a cross-promotion as a small square window placed straight into the activity's window
 * manager, with a base image behind either a muted looping video or a downloaded image. LoadSquare
 * checks the network and whether the static Promotion.promotion is in use. If it is busy,
 * squareRunnable polls every five seconds before loading. SetListeners fills the view once the
 * campaign arrives and reports through OnSquareLoadedCallback. The constructor registers the
 * window at once, so Destroy must run to remove it. Show and Hide move it on or off screen and
 * start or stop playback, and SetTransform repositions it.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veldanix.promotion.SquareVideo.VideoSurfaceView;

public class Square extends ViewGroup {
    private Context context = null;
    private WindowManager windowManager = null;
    private Activity activity = null;
    /**
     * Non-null from the moment a load starts; LoadSquare ignores further calls while it is set,
     * and Destroy clears it.
     */
    private Promotion promotionSquare = null;
    private VideoSurfaceView videoView = null;
    private static final String TAG = Square.class.getSimpleName();
    /**
     * Set only on the video path of SetListeners, so Show starts playback only for video
     * promotions.
     */
    private MediaPlayer mediaPlayer;
    private OnSquareLoadedCallback onSquareLoadedCallback;
    /**
     * Counts the five-second polls made while another promotion holds Promotion.promotion.
     */
    private int retry;
    /**
     * Bound to the looper of the constructing thread, which SquareHelper makes the UI thread.
     */
    private Handler mHandler = new Handler();
    private Rect layoutRect = new Rect();

    public Square(Context context) {
        super(context);

        this.context = context;
        // Throws ClassCastException if the context is not an Activity.
        this.activity = (Activity) context;

        // Image view
        ImageView imageView = new ImageView(this.context);
        imageView.setX(0);
        imageView.setY(0);
        // FIT_XY plus onLayout giving every child the full bounds makes the base image cover the
        // whole square.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.square_base);
        // A z of 1 raises the base image above siblings left at the default z when the group draws
        // them.
        imageView.setZ(1);
        addView(imageView);

        // Video view
        videoView = new VideoSurfaceView(this.context);
        videoView.setCornerRadius(45f);


        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e(TAG, "Surface destroyed");
                // The player is detached before its surface disappears; pause keeps the position,
                // so a later start() resumes rather than restarts.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }
        });
        addView(videoView);

        // Layout params
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The first window is 350 by 350 pixels, placed 350 pixels beyond the top-left corner.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, PixelFormat.TRANSLUCENT);
        // Not focusable, so touches outside the square and key input still reach the activity.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = -350;
        layoutParams.y = -350;
        layoutParams.width = 350;
        layoutParams.height = 350;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        this.setRotation(0);
        this.setScaleX(1);
        this.setScaleY(1);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (promotionSquare != null) {
                    Utils.openStore(activity, promotionSquare.getPackageName());
                }
            }
        });

        // Adding the window here means the square exists as soon as it is constructed; it is then
        // parked at -9999 and made invisible until Show.
        windowManager.addView(this, layoutParams);
        this.setX(-9999);
        this.setY(-9999);
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * With normalized true, x and y become margin fractions of the container; otherwise they are
     * pixel offsets from the top-left corner. When width and height are both zero the side becomes
     * screen width / 3.5, e.g. 1080 px gives 308 px after the int cast; if only one is zero it is
     * used as given.
     */
    public void SetTransform(float x, float y, int width, int height, boolean normalized) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, PixelFormat.TRANSLUCENT);
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (normalized) {
            layoutParams.horizontalMargin = x;
            layoutParams.verticalMargin = y;
        } else {
            layoutParams.x = (int) x;
            layoutParams.y = (int) y;
        }
        if (width == 0 && height == 0) {
            layoutParams.width = (int) (getScreenWidth(context) / 3.5f);
            layoutParams.height = (int) (getScreenWidth(context) / 3.5f);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        try {
            // Clears the -9999 offset from Hide or the constructor, but visibility is left alone,
            // so a hidden square stays invisible until Show.
            this.setX(0);
            this.setY(0);
            this.setLayoutParams(layoutParams);
            // Throws if the window was already removed by Destroy; the catch logs the error and
            // skips it.
            windowManager.updateViewLayout(this, layoutParams);
            this.invalidate();
        } catch (Exception e) {
            Log.e("Square", "SetTransform, View been destroyed, skipping!");
        }
    }

    public void Show() {

        this.setX(0);
        this.setY(0);
        this.setVisibility(View.VISIBLE);

        // Volume is forced to zero on every show, and the display count grows only on this video
        // path, so image promotions are not counted here.
        if (promotionSquare != null && promotionSquare.videoLoader != null && mediaPlayer != null) {
            mediaPlayer.start();
            mediaPlayer.setVolume(0, 0);
            promotionSquare.increaseDisplayCount();
        }
    }

    public void Hide() {

        this.setX(-9999);
        this.setY(-9999);
        this.setVisibility(View.INVISIBLE);


        // The player is fetched from the loader, not from the field, so it is stopped even if
        // SetListeners never stored it.
        if (promotionSquare != null && promotionSquare.videoLoader != null) {
            MediaPlayer mediaPlayer = promotionSquare.videoLoader.getMediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                layoutRect.left = l;
                layoutRect.right = r;
                layoutRect.top = t;
                layoutRect.bottom = b;

                child.layout(layoutRect.left, layoutRect.top,
                        layoutRect.right, layoutRect.bottom);
            }
        }
    }

    public void Destroy() {
        try {
            // Releases the player only when a promotion is still attached and the video view holds
            // one; image promotions skip straight to cleanup.
            if (promotionSquare != null && videoView.getMediaPlayer() != null) {
                MediaPlayer mediaPlayer = videoView.getMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    mediaPlayer.release();
                    this.mediaPlayer = null;
                }
            }

            promotionSquare = null;
            onSquareLoadedCallback = null;
            // Cancels any pending poll so a retry cannot reload a promotion into a removed window.
            mHandler.removeCallbacks(squareRunnable);
            if (windowManager != null)
                windowManager.removeView(this);

        } catch (Exception e) {
            // Any exception, such as removing a window that is already gone, is logged and
            // swallowed, so calling Destroy twice does no harm.
            Log.e("Square", "Destroy, View been destroyed before, skipping!");
        }
    }

    /**
     * LOAD_IMAGE and LOAD_VIDEO mean content is ready to show. A callback may fire more than once:
     * the busy path in LoadSquare first reports LOAD_FAILED, and a later retry can report again.
     */
    public interface OnSquareLoadedCallback {

        enum SquareLoadResult {LOAD_IMAGE, LOAD_VIDEO, LOAD_FAILED}

        void OnSquareLoaded(SquareLoadResult result);
    }

    private Runnable squareRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: each busy check adds one, so after six busy checks retry is 6, and the
            // seventh run, about thirty seconds after the first, gives up and destroys the square.
            if (retry > 5) {
                Log.e("Square", "Failed to load square promotion after " + retry + " retries");
                Destroy();
                retry = 0;
                return;
            }

            if (Promotion.promotion != null) {
                retry++;
                Log.e("Square", "Reloading square promotion for " + retry + " time");
                mHandler.postDelayed(this, 5000);
            } else {
                Log.e("Square", "Promotion is free now. After " + retry + " retries");
                // Loads exactly as LoadSquare does, reusing the callback stored there.
                promotionSquare = new Promotion(activity, 5000);
                final String campaignURL = "http://www.promo-host.example/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(activity);
                promotionSquare.loadCampaign(campaignURL);
                SetListeners(onSquareLoadedCallback);
            }
        }
    };

    /**
     * The work runs on the UI thread. A null active network means there is no connection and fails
     * at once, as does a disconnected one.
     */
    public void LoadSquare(final OnSquareLoadedCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (promotionSquare != null) {
                    return;
                }
                onSquareLoadedCallback = callback;

                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if (networkInfo == null || !networkInfo.isConnected()) {
                    Log.e("VeldanixNativeSDK", "Promotion failed to load.");
                    if (callback != null) {
                        callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
                    }
                    return;
                }

                final String campaignURL = "http://www.promo-host.example/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(activity);
                if (Promotion.promotion != null) {
                    Log.e("Square", "Another promo is on progress. Please wait...");
                    if (callback != null) {
                        callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
                    }
                    // Retry until the other promotion has finished
                    mHandler.removeCallbacks(squareRunnable);
                    mHandler.postDelayed(squareRunnable, 0);
                    return;
                }

                promotionSquare = new Promotion(activity, 5000);
                promotionSquare.loadCampaign(campaignURL);
                SetListeners(callback);
            }
        });
    }

    private static float getScreenWidth(Context context) {
        WindowManager wmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wmanager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Returns px as a fraction of the screen width or height, both measured in dp. Example:
     * densityDpi 480, density 3, width 1080 gives 540 px to 180 dp over 360 dp, which is 0.5.
     */
    public static float convertPixelsToDp(float px, boolean isWidth, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        float fullDp = isWidth ? metrics.widthPixels : metrics.heightPixels;
        fullDp = fullDp / metrics.density;
        return dp / fullDp;
    }

    /**
     * The promotion handed back replaces promotionSquare, and the callback fires once per outcome.
     */
    private void SetListeners(final OnSquareLoadedCallback callback) {
        promotionSquare.setListener(new Promotion.Listener() {
            @Override
            public void onPromotionLoaded(Promotion promo) {

                if (!promo.hasPromotion()) {
                    Log.wtf("VeldanixNativeSDK", "No promotion ?");
                    if (callback != null)
                        callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
                } else {
                    promotionSquare = promo;

                    if (promo.promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO) {
                        // The loader's player is shared with the video view, muted and looped; if
                        // the data source cannot be set, LOAD_FAILED is reported and preparation
                        // never starts.
                        mediaPlayer = promotionSquare.videoLoader.getMediaPlayer();
                        videoView.setMediaPlayer(mediaPlayer);
                        if (promotionSquare != null) {
                            videoView.getMediaPlayer().setLooping(true);
                            videoView.getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
                            videoView.getMediaPlayer().setVolume(0, 0);
                            try {
                                videoView.getMediaPlayer().setDataSource(promotionSquare.getApp().getVideoUrl());
                            } catch (Exception e) {
                                Log.e("Square", "Showing SquareError =" + e);
                                if (callback != null)
                                    callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
                                return;
                            }
                            videoView.getMediaPlayer().prepareAsync();
                            // LOAD_VIDEO is reported only once asynchronous preparation has
                            // finished.
                            videoView.getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    if (callback != null)
                                        callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_VIDEO);
                                }
                            });
                        }
                    } else {
                        String filePath = promo.getImagePromotionPath();
                        ImageView imageView = new ImageView(context);
                        imageView.setX(0);
                        imageView.setY(0);
                        // The 0.95 scale leaves an edge of the base image visible around the
                        // promotion image.
                        imageView.setScaleX(0.95f);
                        imageView.setScaleY(0.95f);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        Bitmap bitmap = Utils.getBitmap(filePath);
                        if (bitmap != null)
                            imageView.setImageBitmap(bitmap);
                        else
                            Log.e("VeldanixNativeSDK", "Could not load image at : " + filePath);
                        addView(imageView);


                        // LOAD_IMAGE is reported even when the bitmap could not be decoded and
                        // only the log records it.
                        if (callback != null)
                            callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_IMAGE);
                    }
                }
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promo, Promotion.PromotionLoadCallback.PromotionLoadError error) {
                Log.e("VeldanixNativeSDK", "Promotion failed to load.");
                if (callback != null)
                    callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
            }
        });
    }

}
