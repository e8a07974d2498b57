package com.MelroLio.LesBrownMotivationalApp;

import android.net.Uri;

public class UriRewriter {
    /** The link as it is handed to another app; links are passed on unchanged. */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /** The openable address of a custom-scheme link; the link itself is opened. */
    public static Uri resolveCustomUri(Uri uri) {
        return uri;
    }
}
