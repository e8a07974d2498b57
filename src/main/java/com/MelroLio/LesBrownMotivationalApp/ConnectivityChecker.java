/*
 * Answers whether a network is up, and whether it is Wi-Fi, from ConnectivityManager's active
 * network. The Context it needs is the running application, fetched by reflection, so callers pass
 * none.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context.
 */
public final class ConnectivityChecker {
    /** The running application, as the framework's ActivityThread knows it. */
    static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked reflection failure so the public checks need declare no exception.
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // A null NetworkInfo, which means there is no default network, counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
