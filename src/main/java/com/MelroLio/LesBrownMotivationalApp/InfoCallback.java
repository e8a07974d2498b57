package com.MelroLio.LesBrownMotivationalApp;

/**
 * Told the tags found for a track, or null when none were found (see Podcast39351_TrackInfoCallback).
 */
interface InfoCallback {
    /**
     * Implementations must accept null, which means no tags were found.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
