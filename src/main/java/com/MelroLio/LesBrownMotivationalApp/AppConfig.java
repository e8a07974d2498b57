package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;

public class AppConfig {
    /** The global configuration value; the app has no settings that change it. */
    public static int getConfigValue(Context context) {
        // Always 0, whatever the context.
        return 0;
    }
}
