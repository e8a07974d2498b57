package com.MelroLio.LesBrownMotivationalApp;

/**
 * Leaves the screen as Podcast39351_TrackInfoCallback does with a null trackInfo, so both paths
 * show the same dialog.
 */
final class Podcast39351_TrackInfoFallback
    implements Runnable
{

    final Podcast39351 outer;
    final AudioItem item;

    Podcast39351_TrackInfoFallback(Podcast39351 screen, AudioItem item)
    {
        outer = screen;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback used when no track info is available. It fills in only the item's
        // title and description and still opens the track info dialog.
        outer.removeDialog(Podcast39351.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTaskRunning = null;
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog, as in the callback.
        outer.showingTrackInfo = true;
        outer.showDialog(Podcast39351.DIALOG_TRACK_INFO);
    }
}
