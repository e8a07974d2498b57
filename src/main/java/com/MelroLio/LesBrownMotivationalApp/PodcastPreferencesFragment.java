/*
 * Preference fragment that inflates the podcast preferences XML and keeps the default play-mode
 * list showing its selected entry as its summary. It listens to the default shared preferences
 * only between onResume and onPause. On each change it copies the new entry of any list preference
 * into that preference's summary.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Inflates the XML onto the existing screen and installs it by setting the manager's fields
     * directly: a different root detaches the old one, replaces it, and posts a bind message once
     * setup is done.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen newRoot = preferenceManager.inflateFromResource(styledContext,
                R.xml.podcast_preferences, preferenceManager.getPreferenceScreen());
        final PreferenceScreen oldRoot = preferenceManager.preferenceScreen;
        boolean changed;
        if (newRoot != oldRoot) {
            if (oldRoot != null) {
                oldRoot.onDetached();
            }
            preferenceManager.preferenceScreen = newRoot;
            changed = true;
        } else {
            // If no change, don't worry sending any event
            changed = false;
        }
        if (changed && newRoot != null) {
            havePrefs = true;
            // The hasMessages check keeps at most one bind message pending.
            if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
                handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }

        // The cast requires the preference under this key to be declared as a ListPreference in
        // the XML.
        playModePreference = (ListPreference) preferenceManager.getPreferenceScreen()
                .findPreference(PodcastPreferences.DEFAULT_PLAY_MODE_KEY);
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the current entry as the summary
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            // Registered here and unregistered in onPause, so changes update summaries only while
            // the fragment is showing.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that do not belong to a list preference are ignored.
        Preference pref = preferenceManager.findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
