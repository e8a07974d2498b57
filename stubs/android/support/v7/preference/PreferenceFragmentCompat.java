/*
 * Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment, which
 * lists the preferences, opens their dialogs and stores the values in the default shared preferences.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    /** Binds the manager's root screen to the list. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** The preference manager; set in onCreate before {@link #onCreatePreferences} runs. */
    protected PreferenceManager preferenceManager;
    /** Whether a root screen has been installed. */
    protected boolean havePrefs;
    /** Whether the list is ready to show the root screen. */
    protected boolean initDone;
    /** The context the preferences are inflated with. */
    protected Context styledContext;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES && preferenceManager.preferenceScreen != null) {
                setPreferenceScreen(preferenceManager.preferenceScreen.screen);
            }
        }
    };

    /** Creates the preferences; called from onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(this);
        // The root key is always null here; PreferenceFragmentCompat passes the root key from the
        // fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDone = true;
    }
}
