package com.MelroLio.LesBrownMotivationalApp;

/**
 * Keeps the address of the last bad response for errors -3 and -1; other error codes are ignored.
 */
final class Podcast39351_TrackInfoDownloadListener implements Downloader.DownloadListener
{
    
    final Podcast39351 outer;
    
    Podcast39351_TrackInfoDownloadListener(Podcast39351 screen, AudioItem item)
    {
        outer = screen;
        this.item = item;
    }

	@Override
	public final void onResult(DownloadResult result)
    {
        // The item captured when the listener was built is what gets shown, not whatever is
        // current when the result arrives.
        outer.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String uri, int code)
    {
        // Only -3 and -1 record lastBadUri; any other code leaves it as it was.
        if(code == -3 || code == -1)
            outer.lastBadUri = uri;
    }

    /**
     * Declared here but assigned in the constructor; final, so set once per listener.
     */
    final AudioItem item;
}
