package com.MelroLio.LesBrownMotivationalApp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup run off the main thread. Its result, DownloadResult.empty() when the lookup
 * failed, goes to the listener on the main thread; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
    private final OnDownloadFinishedListener listener;

    TrackInfoTask(OnDownloadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // This runs on the main thread. The listener is not null-checked, so a null listener fails
        // here, after the lookup has finished.
        listener.onDownloadFinished(result);
    }

    /**
     * The tags and bitrate of the file the retriever was pointed at; the description reads like
     * "Artist - Album (Year)".
     */
    static DownloadResult readTags(MediaMetadataRetriever retriever) {
        DownloadResult result = new DownloadResult();
        StringBuilder description = new StringBuilder();
        append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), "");
        append(description, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), " - ");
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // With neither artist nor album the year stands alone: a track tagged only 1999 reads
        // "1999", not "(1999)".
        if (year != null && year.length() > 0) {
            description.append(description.length() > 0 ? " (" + year + ")" : year);
        }
        result.description = description.toString();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is in bits per second and integer division truncates, so "128000" or
            // "128999" gives 128. Text that is not a number throws NumberFormatException.
            result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        result.online = 1;
        return result;
    }

    private static void append(StringBuilder text, String tag, String separator) {
        if (tag != null && tag.length() > 0) {
            // The separator only goes between parts. An album with no artist reads "Album", not "
            // - Album".
            text.append(text.length() > 0 ? separator : "").append(tag);
        }
    }
}
