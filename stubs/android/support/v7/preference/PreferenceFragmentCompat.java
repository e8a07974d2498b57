/*
 * Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment, which
 * lists the preferences, opens their dialogs and stores the values in the default shared preferences.
 * The short member names are the ones the callers use.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    /** The preference manager; set in onCreate before {@link #a()} runs. */
    protected PreferenceManager a;
    /** Whether a root screen has been installed. */
    protected boolean b;
    /** Whether the list is ready to show the root screen. */
    protected boolean c;
    /** The context the preferences are inflated with. */
    protected Context d_3;
    /** Message 1 binds the manager's root screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && a.c != null) {
                setPreferenceScreen(a.c.screen);
            }
        }
    };

    /** Creates the preferences; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a = new PreferenceManager(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c = true;
    }

    /** The root screen. */
    public PreferenceScreen b() {
        return a.c;
    }

    /** The preference with the given key, or null. */
    public Preference a(String key) {
        return Preference.wrap(findPreference(key));
    }
}
