/*
 * Settings activity that hosts PodcastPreferencesFragment beneath a toolbar with an up button. It
 * also offers a static reader for the default playback mode stored in the default shared
 * preferences.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * The fragment looks up its list preference by this same key, so both must match the key used
     * in the preferences XML.
     */
    public static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";

    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored; a stored string that is not a PlaybackMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode mode = PlaybackMode.STREAM;

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            mode = PlaybackMode.valueOf(sharedPrefs.
                    getString(DEFAULT_PLAY_MODE_KEY, PlaybackMode.STREAM.name()));
        }

        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace() swaps out any fragment already in the container, so recreating the activity
        // does not stack a second copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Up closes this screen, and the event is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityHelper.onActivityStopped(this);
    }
}
