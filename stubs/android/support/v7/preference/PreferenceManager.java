/*
 * Stand-in for the support library's PreferenceManager: inflates through the framework
 * PreferenceFragment that owns it and reads the framework's default shared preferences.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

public class PreferenceManager {
    /** The root screen. */
    public PreferenceScreen preferenceScreen;

    private final PreferenceFragment host;

    PreferenceManager(PreferenceFragment host) {
        this.host = host;
    }

    /**
     * Inflates the preferences XML into the root screen (the host's screen, which the host's
     * activity inflates with) and returns that screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int preferencesResId,
            PreferenceScreen rootPreferences) {
        // The context is ignored and the preferences are installed on the host at once; the
        // support manager only inflates them.
        host.addPreferencesFromResource(preferencesResId);
        if (rootPreferences != null && rootPreferences.screen == host.getPreferenceScreen()) {
            return rootPreferences;
        }
        return new PreferenceScreen(host.getPreferenceScreen());
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    /** The preference with the given key in the root screen, or null. */
    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
