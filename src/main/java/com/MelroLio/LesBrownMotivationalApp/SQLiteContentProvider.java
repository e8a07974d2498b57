/*
 * Abstract ContentProvider base holding one per-thread Boolean field, inTransaction, and declaring
 * no methods.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
