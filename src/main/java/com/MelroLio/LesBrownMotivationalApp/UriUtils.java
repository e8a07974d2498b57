package com.MelroLio.LesBrownMotivationalApp;

import android.net.Uri;

public class UriUtils {
    /** Links with the andromo scheme point at the app's own screens. */
    public static boolean isInternalLink(Uri uri) {
        // getScheme() is null for a relative uri, and equals(null) is false. The comparison is
        // case-sensitive.
        return "andromo".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** The uri a dialer takes for a tel: link. */
    public static Uri getTelUri(Uri uri) {
        return uri;
    }

    public static boolean isWebUrl(Uri uri) {
        // Case-sensitive: a uri whose scheme is "HTTP" is not counted as a web url.
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    public static String formatDisplayUrl(String url) {
        return url;
    }
}
