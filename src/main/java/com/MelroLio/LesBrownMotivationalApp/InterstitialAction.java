package com.MelroLio.LesBrownMotivationalApp;

import android.app.Activity;
import android.content.Intent;

/**
 * What to do once an interstitial ad is over: start the given screen.
 */
public class InterstitialAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public InterstitialAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Starts the same stored intent on every run, from the activity given at construction.
        activity.startActivity(intent);
    }
}
