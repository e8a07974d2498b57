/*
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded, so the content-ad container
 * stays empty.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdType type) {
    }
}
