package com.MelroLio.LesBrownMotivationalApp;

final class Podcast39351$17
    implements Runnable
{

    final Podcast39351 outer;
    final AudioItem item;

    Podcast39351$17(Podcast39351 audioplayerbase, AudioItem audioitem)
    {
        outer = audioplayerbase;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback used when no track info is available. It fills in only the item's
        // title and description and still opens dialog 2.
        outer.removeDialog(3);
        Podcast39351.access$4700(outer);
        Podcast39351.access$4900(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast39351.access$4500(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
