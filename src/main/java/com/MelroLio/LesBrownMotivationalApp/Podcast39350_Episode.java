package com.MelroLio.LesBrownMotivationalApp;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/**
 * An episode's screen: the title and description of the episode at the "TRACK_INDEX" extra of the
 * playlist its list screen handed to the playlist manager. Up returns to that list.
 */
public class Podcast39350_Episode extends AndromoActivity {
    /**
     * Static, so one checker serves every instance of this screen and of its subclasses.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /** The playlist the list screen published before opening this screen. */
    protected Playlist getPlaylist() {
        return Podcast39350_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = getPlaylist();
        // A missing TRACK_INDEX extra gives -1. If no playlist was published or getItem returns
        // null, the screen closes at once.
        AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item == null) {
            finish();
            // finish() does not end onCreate; without this return the lines below would read a
            // null item.
            return;
        }
        setTitle(item.title);
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        ((TextView) findViewById(R.id.episode_description)).setText(
                item.description != null ? Html.fromHtml(item.description) : "");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // After onCreate this is the episode title set there.
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
