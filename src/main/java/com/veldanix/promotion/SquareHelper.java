/*
 * Holds at most one Square for one activity as a process-wide singleton. Every public call needs
 * SetActivity first and runs its work on that activity's UI thread. FetchSquare releases any
 * earlier square before creating and loading a new one, and DestroySquare hides before releasing.
 * runOnUiThread runs the work at once when already on the UI thread and otherwise queues it in
 * order, so a queued release always runs before the creation queued after it.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class SquareHelper {

    /**
     * Created on the first GetInstance call.
     */
    private static SquareHelper instance = null;
    private Square square = null;

    private Activity activity = null;

    public static SquareHelper GetInstance() {
        if (instance == null)
            instance = new SquareHelper();

        return instance;
    }

    public void SetActivity(Activity _activity) {
        this.activity = _activity;
    }

    /**
     * Each public operation quietly does nothing while this returns false.
     */
    public boolean CheckActivity() {
        if (activity == null) {
            Log.e("VeldanixNativeSDK", "Activity not set !");
            return false;
        }
        return true;
    }


    public void FetchSquare(final Context context, final Square.OnSquareLoadedCallback callback) {
        if (!CheckActivity())
            return;

        ReleaseCurrentSquare();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Constructing on the UI thread matters because Square adds itself to the window
                // manager and builds its Handler there.
                square = new Square(activity);
                square.LoadSquare(callback);
            }
        });
    }

    public void ShowSquare() {
        if (!CheckActivity())
            return;
        if (square == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again here because a release queued earlier may have cleared the square
                // by the time this runs.
                if (square != null)
                    square.Show();
            }
        });
    }

    public void SetSquareTransform(float x, float y, int width, int height, boolean normalized) {
        if (!CheckActivity())
            return;
        if (square == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (square != null)
                    square.SetTransform(x, y, width, height, normalized);
            }
        });
    }

    public void DestroySquare() {
        if (!CheckActivity())
            return;
        if (square == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide stops the player before Destroy releases it and removes the window.
                if (square != null)
                    square.Hide();
                ReleaseCurrentSquare();
            }
        });
    }

    private void ReleaseCurrentSquare() {
        if (!CheckActivity())
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (square != null)
                    square.Destroy();

                // Cleared even when Destroy failed, so the next fetch always starts from a fresh
                // square.
                square = null;
            }
        });
    }
}
