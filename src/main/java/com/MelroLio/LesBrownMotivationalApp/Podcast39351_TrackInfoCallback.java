package com.MelroLio.LesBrownMotivationalApp;

final class Podcast39351$16 implements InfoCallback
{

    final Podcast39351 outer;
    final AudioItem item;

    Podcast39351$16(Podcast39351 audioplayerbase, AudioItem audioitem)
    {
        outer = audioplayerbase;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before the track info dialog 2 opens.
        outer.removeDialog(3);
        Podcast39351.access$4700(outer);
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with the title and description only and the
        // other fields blank.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, so a value from an earlier stream does not stay on screen.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast39351.access$4500(outer);
        // Set before showDialog(2) so the dialog can see that track info is being shown.
        outer.showingTrackInfo = true;
        Podcast39351.access$4900(outer);
        outer.showDialog(2);
    }
}
