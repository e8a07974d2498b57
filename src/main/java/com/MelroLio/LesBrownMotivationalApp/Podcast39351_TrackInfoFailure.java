package com.MelroLio.LesBrownMotivationalApp;

import android.widget.Toast;

final class Podcast39351$18
    implements Runnable
{

	final Podcast39351 outer;

    Podcast39351$18(Podcast39351 audioplayerbase)
    {
        outer = audioplayerbase;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay open behind the
        // failure message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
