package com.MelroLio.LesBrownMotivationalApp;

/**
 * Holds the listener type that Podcast39351$15 implements.
 */
final class Downloader {
    interface DownloadListener2 {
        void onResult(DownloadResult result);

        /** s is the address that gave the bad response; code -1 or -3 means an unreadable page. */
        void onError(String s, int code);
    }
}
