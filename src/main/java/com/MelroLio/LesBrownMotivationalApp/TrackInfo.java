package com.MelroLio.LesBrownMotivationalApp;

/**
 * The tags of a track that Podcast39351_TrackInfoCallback shows.
 */
class TrackInfo {
    /**
     * The fields are package-private, with no accessors, and stay null until code in this package
     * sets them.
     */
    String artist;
    String album;
    String year;
}
