/*
 * Reads the tags of one packaged track on the task's background thread: the retriever is pointed
 * at the asset's byte range and handed to readTags, a runtime failure gives an empty result, and
 * the retriever and descriptor are freed either way.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track packaged in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(OnDownloadFinishedListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover more than this
            // one track.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
