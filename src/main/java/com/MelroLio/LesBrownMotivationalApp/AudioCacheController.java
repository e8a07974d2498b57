package com.MelroLio.LesBrownMotivationalApp;

/**
 * Read access to the download cache's per-uri state.
 */
public interface AudioCacheController {
    /**
     * Read-only: callers see the per-uri state but cannot change it through this interface.
     */
    int getProgress(String uri);

    CacheItem.CacheItemStatus getStatus(String uri);
}
