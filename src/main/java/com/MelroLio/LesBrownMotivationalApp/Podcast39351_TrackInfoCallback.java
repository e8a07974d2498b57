package com.MelroLio.LesBrownMotivationalApp;

/**
 * Receives one episode's track info and fills the screen's track info fields before opening the
 * track info dialog.
 */
final class Podcast39351_TrackInfoCallback implements InfoCallback
{

    final Podcast39351 outer;
    final AudioItem item;

    Podcast39351_TrackInfoCallback(Podcast39351 screen, AudioItem item)
    {
        outer = screen;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The loading dialog is dismissed before the track info dialog opens.
        outer.removeDialog(Podcast39351.DIALOG_GETTING_TRACK_INFO);
        // The lookup is over, so the running task and the pending item are dropped.
        outer.trackInfoTaskRunning = null;
        // The title always comes from the item, never from trackInfo.
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with the title and description only and the
        // other fields blank.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, so a value from an earlier stream does not stay on screen.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each new dialog starts scrolled to the top.
        outer.trackInfoScrollY = 0;
        // Set before showDialog so the dialog can see that track info is being shown.
        outer.showingTrackInfo = true;
        outer.gettingTrackInfoItem = null;
        outer.showDialog(Podcast39351.DIALOG_TRACK_INFO);
    }
}
