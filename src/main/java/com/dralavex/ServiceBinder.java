/*
 * Wraps a service object in a Binder so a client in the same process can call the service directly
 * once bound.
 */
package com.dralavex;

import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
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
