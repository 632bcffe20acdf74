package com.soltazo.weapon;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service itself.
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder doesn't keep the service alive; get() can return null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
