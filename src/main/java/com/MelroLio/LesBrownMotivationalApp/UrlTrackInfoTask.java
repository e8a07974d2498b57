/*
 * Reads a network track's tags off the main thread: the first address goes to a
 * MediaMetadataRetriever, readTags builds the result, and any runtime failure yields an empty
 * result.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the network from its address.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(OnDownloadFinishedListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload reads from a network address; the empty map sends no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            try {
                // Freed on both success and failure.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
