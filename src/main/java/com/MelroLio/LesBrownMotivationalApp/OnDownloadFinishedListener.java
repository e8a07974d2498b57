package com.MelroLio.LesBrownMotivationalApp;

/**
 * Told the result of a track info lookup; a lookup that fails reports DownloadResult.empty().
 */
public interface OnDownloadFinishedListener {
    /**
     * Compare with DownloadResult.empty() by identity to detect a failed lookup.
     */
    void onDownloadFinished(DownloadResult result);
}
