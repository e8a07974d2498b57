package com.MelroLio.LesBrownMotivationalApp;

/**
 * The episode screen of Podcast39351: the same screen, reading that list's playlist.
 */
public class Podcast39351_Episode extends Podcast39350_Episode {
    @Override
    protected Playlist getPlaylist() {
        // Reads Podcast39351's playlist; everything else comes from Podcast39350_Episode.
        return Podcast39351_PlaylistManager.getCurrentPlaylist();
    }
}
