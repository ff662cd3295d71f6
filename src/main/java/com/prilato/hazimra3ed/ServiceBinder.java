/*
 * Keeps the service instance given at construction and returns that same reference; the cache test
 * casts onBind's result to this class to reach the service.
 */
package com.prilato.hazimra3ed;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a bound client in the same process gets the service
 * itself from it.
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
