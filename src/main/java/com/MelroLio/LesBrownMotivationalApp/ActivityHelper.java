package com.MelroLio.LesBrownMotivationalApp;

import android.app.Activity;

/**
 * Screen events the ad service would follow. No ad service is built (see AdManager), so nothing is
 * recorded and an interstitial shows nothing.
 */
public class ActivityHelper {
    public static void onActivityStopped(Activity activity) {
    }

    public static void onActivityRestart() {
    }

    /** Would show an interstitial ad first; with none to show, the action runs at once. */
    public static void startWithInterstitial(Activity activity, InterstitialAction action) {
        // Runs at once on the caller's thread, before this method returns.
        action.run();
    }
}
