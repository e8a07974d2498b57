/*
 * Stand-in for the support library's LinearLayoutManager: the vertical list layout of the RecyclerView
 * stand-in, reporting and restoring its scroll position by row.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
    }
}
