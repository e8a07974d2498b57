package com.MelroLio.LesBrownMotivationalApp;

/**
 * How an episode is played by default: streamed, or downloaded first. Stored by name under
 * PodcastPreferences.DEFAULT_PLAY_MODE_KEY.
 */
public enum PlaybackMode {
    /**
     * Stored by name, so renaming a constant breaks saved preferences.
     */
    STREAM,
    DOWNLOAD
}
