/*
 * Keeps one MediaPlayer per square video and supplies a rounded SurfaceView that hands its surface
 * to that player. The player and the surface may arrive in either order, and whichever comes
 * second calls setDisplay.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.graphics.Outline;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The video of a square promotion: its player, and the view that shows it.
 */
public class SquareVideo {

    /**
     * Created along with the SquareVideo, which Promotion makes only after a successful video
     * load.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * A SurfaceView with rounded corners that gives its player the surface once the surface exists.
     */
    public static class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        private MediaPlayer mediaPlayer;
        /**
         * The live surface between surfaceCreated and surfaceDestroyed, and null outside that
         * span.
         */
        private SurfaceHolder surface;

        public VideoSurfaceView(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        public void setCornerRadius(final float radius) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Read on every outline request, so the rounding follows the view's current
                    // size rather than its size when the radius was set.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            setClipToOutline(true);
        }

        public void setMediaPlayer(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            if (surface != null)
                mediaPlayer.setDisplay(surface);
        }

        public MediaPlayer getMediaPlayer() {
            return mediaPlayer;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surface = holder;
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so that a later setMediaPlayer does not hand the player a destroyed surface.
            surface = null;
        }
    }
}
