package com.MelroLio.LesBrownMotivationalApp;

import android.widget.Toast;

/**
 * Shows only a failure message; unlike Podcast39351_TrackInfoFallback it opens no track info
 * dialog.
 */
final class Podcast39351_TrackInfoFailure
    implements Runnable
{

	final Podcast39351 outer;

    Podcast39351_TrackInfoFailure(Podcast39351 screen)
    {
        outer = screen;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Podcast39351.DIALOG_GETTING_TRACK_INFO);
        // The loading dialog is closed first so it does not stay open behind the
        // failure message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
