/*
 * Stand-in for the support library's menu-item helper (the callers' short name): the loading indicator
 * of a refresh item is the item's action view, shown by expanding it and hidden by collapsing it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Starts the loading indicator: shows the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Stops the loading indicator: hides the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
