/*
 * Stand-in for the support library's MenuItemCompat: the loading indicator of a refresh item is the
 * item's action view, shown by expanding it and hidden by collapsing it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
