/*
 * Shows the interstitial full screen from the file paths and bundle id in its launching Intent,
 * and opens the store page when the logo or play image is tapped.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * The full-screen interstitial: the ad's video with its header, logo and play images. A tap on the
 * logo or the play image opens the promoted app's store page.
 */
public class PromotionActivity extends Activity {

    /**
     * Holds the game's event callback; CallbackHandler keeps one instance of this beyond a single
     * load.
     */
    public static class PromotionActivityCallbacks {
        public Unity3d.EventResultCallback onEventResultCallbackCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        Intent intent = getIntent();
        final String bundleId = intent.getStringExtra("bundleId");

        ImageView ivHeader = findViewById(R.id.iv_header);
        ImageView ivLogo = findViewById(R.id.iv_logo);
        ImageView ivPlay = findViewById(R.id.iv_play);
        // getBitmap gives null for an unreadable file, and the view then shows no image instead of
        // failing.
        ivHeader.setImageBitmap(Utils.getBitmap(intent.getStringExtra("headerFilePath")));
        ivLogo.setImageBitmap(Utils.getBitmap(intent.getStringExtra("logoFilePath")));
        ivPlay.setImageBitmap(Utils.getBitmap(intent.getStringExtra("playFilePath")));

        // The header stays untappable; only the logo and play images share this listener.
        View.OnClickListener openStore = view -> Utils.openStore(this, bundleId);
        ivLogo.setOnClickListener(openStore);
        ivPlay.setOnClickListener(openStore);

        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(intent.getStringExtra("videoFilePath"));
        videoView.start();
    }
}
