package com.MelroLio.LesBrownMotivationalApp;

/**
 * Holds the listener type that Podcast39351_TrackInfoDownloadListener implements.
 */
final class Downloader {
    /**
     * Implementers handle both outcomes: a lookup result, or an error naming the address.
     */
    interface DownloadListener {
        void onResult(DownloadResult result);

        /** uri is the address that gave the bad response; code -1 or -3 means an unreadable page. */
        void onError(String uri, int code);
    }
}
