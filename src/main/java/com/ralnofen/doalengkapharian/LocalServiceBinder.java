/*
 * A Binder for in-process clients, which read serviceReference. That reference gives null once the
 * service has been collected.
 */
package com.ralnofen.doalengkapharian;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly so the binder does not keep it alive.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
