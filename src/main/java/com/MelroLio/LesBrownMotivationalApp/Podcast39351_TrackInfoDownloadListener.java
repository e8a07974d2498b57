package com.MelroLio.LesBrownMotivationalApp;

/**
 * Keeps the last bad response for errors -3 and -1; other error codes are ignored.
 */
final class Podcast39351$15 implements Downloader.DownloadListener2
{
    
    final Podcast39351 outer;
    
    Podcast39351$15(Podcast39351 audioplayerbase, AudioItem audioitem)
    {
        outer = audioplayerbase;
        item = audioitem;
    }

	@Override
	public final void onResult(DownloadResult downloadresult)
    {
        // The item captured when the listener was built is what gets shown, not whatever is
        // current when the result arrives.
        outer.showTrackInfo(item, downloadresult);
    }

	@Override
	public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    final AudioItem item;
}
