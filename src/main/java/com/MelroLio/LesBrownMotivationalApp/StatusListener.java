package com.MelroLio.LesBrownMotivationalApp;

/**
 * Told of every status change an AudioCacheMap makes.
 */
public interface StatusListener {
    /**
     * Called with the uri of the entry and the status it has just taken.
     */
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
