package com.MelroLio.LesBrownMotivationalApp;

/**
 * What a track info lookup found: for a live stream its statistics page (status, listeners,
 * bitrate, current song), for a file its tags and bitrate. empty() is the one result of a lookup
 * that found nothing; callers compare it by identity.
 */
public class DownloadResult {
    /**
     * The single shared empty result. Identity checks rely on it, so its fields must never be
     * changed.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero when the stream (or file) is available. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    /**
     * Empty rather than null by default.
     */
    String description = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
