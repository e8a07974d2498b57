/*
 * Stand-in for the support library's PreferenceScreen: wraps the framework PreferenceScreen.
 */
package android.support.v7.preference;

public class PreferenceScreen {
    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** The preference with the given key, or null. */
    public Preference findPreference(CharSequence key) {
        return Preference.wrap(screen.findPreference(key));
    }

    /**
     * Called when this screen is replaced as the root. The framework fragment unbinds the old screen
     * itself when the new one is bound, so nothing is left to release here.
     */
    public void onDetached() {
    }
}
