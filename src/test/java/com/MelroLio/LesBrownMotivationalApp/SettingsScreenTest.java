/*
 * Exercises the preferences screen for the default play mode, which starts as STREAM when nothing
 * is stored. The screen must show its title and an up affordance, plus a single list preference
 * whose summary shows the current choice. Picking the second entry in the choice dialog stores
 * "DOWNLOAD" under DEFAULT_PLAY_MODE_KEY, refreshes the summary, and changes what
 * getDefaultPlayMode returns; Home then finishes the activity.
 */
package com.MelroLio.LesBrownMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh view for row 0 from the adapter instead of reading an on-screen child, so the
     * text reflects the preference's current summary.
     */
    private static String summaryOf(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void picksDefaultPlayModeAndGoesUp() {
        // Checked before the screen opens and with nothing stored, so this is the fallback value.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Drains posted work so the action bar and the preference list are filled in before they
        // are read.
        ShadowLooper.idleMainLooper();
        ActionBar bar = activity.getActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // the list setting shows its current entry as summary
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Stream", summaryOf(list));

        // tap it and pick the other entry in the choice dialog
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView choices = dialog.getListView();
        // Index 1 is the second entry: stored as "DOWNLOAD" and shown as "Download, then play".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(PodcastPreferences.DEFAULT_PLAY_MODE_KEY, null));
        assertEquals("Download, then play", summaryOf(list));
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        // android.R.id.home is the up button, and the screen answers it by finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
