/*
 * Hands a client the service object itself, so a client in the same process calls its methods
 * directly.
 */
package com.teldatro.mrajih.androapp2020;

import android.os.Binder;

/**
 * Binder of a service that runs in the app's own process: it hands the bound service to its
 * client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
