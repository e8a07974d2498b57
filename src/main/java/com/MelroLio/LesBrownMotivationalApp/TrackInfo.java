package com.MelroLio.LesBrownMotivationalApp;

/**
 * The tags of a track that Podcast39351$16 shows.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
