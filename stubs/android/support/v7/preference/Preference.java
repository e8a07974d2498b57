/*
 * Stand-in for the support library's Preference: wraps a framework Preference.
 */
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        // Each lookup makes a new wrapper; the support library returns one object.
        return preference == null ? null : new Preference(preference);
    }

    /** Sets the summary. */
    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
