package com.MelroLio.LesBrownMotivationalApp;

/**
 * One entry of an AudioCacheMap: the local file of a uri, whether it is downloaded, its status and
 * its playback resume position.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The downloaded flag: set by AudioCacheMap.setDownloaded (AudioCacheService.setPending) and
     * tested by isCached.
     */
    public boolean pending;
    /** Full path of the local file, "" when none was assigned. */
    public String filePath = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Playback resume position, -1 when none. */
    public int progress = -1;

    /**
     * A new item on each call, so callers may change it freely. It starts not downloaded, with no
     * file, status NONE and no resume position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so changing the copy never alters this
     * item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pending = pending;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
