package com.soldetro.burakkingsarki;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: it only holds the service. */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
