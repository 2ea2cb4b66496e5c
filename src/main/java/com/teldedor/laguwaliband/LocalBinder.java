package com.teldedor.laguwaliband;

import android.os.Binder;

/**
 * Binder for a service that runs in the client's own process: a bound client gets the service
 * itself from it.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Always the same instance, and usable only inside the service's process.
     */
    public T getService() {
        return service;
    }
}
