package com.MelroLio.LesBrownMotivationalApp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, and offers Up on screens that are
 * not top-level.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A screen is top-level when its class is one of {@link #getParentClassNamesArray()}; any other
     * screen can go Up to the screen that opened it.
     */
    public static class ReachabilityChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] topLevel = activity.getParentClassNamesArray();
            // A null array makes every screen top-level, so none offers Up. The full class name is
            // compared, so a renamed or moved screen class must also change in the array.
            return topLevel != null && !Arrays.asList(topLevel).contains(activity.getClass().getName());
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the action bar the theme gives, if any.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is the toolbar set above, or the theme's own action bar, which is null when the
        // theme has none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The menu every screen shares; the screen has inflated its own items into menu already. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only where Up was offered; otherwise it goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up returns to the screen that opened this one
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when a deferred ad load may go ahead; no ad is deferred without an ad service. */
    public void onDelayedAdLoad() {
    }

    /** Called with the body and header colours of the toolbar (-1 when none); no colours are picked. */
    protected void onToolbarSwatchReady(int bodySwatch, int headerSwatch) {
    }
}
