package com.MelroLio.LesBrownMotivationalApp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the weak reference lets the service be collected
 * once it is destroyed.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Clients must check get() for null, since the service may already be collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
