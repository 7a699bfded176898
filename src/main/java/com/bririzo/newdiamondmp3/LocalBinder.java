package com.bririzo.newdiamondmp3;

/**
 * The binder a service returns from onBind for clients in the same process.
 */
public class LocalBinder<T> extends ServiceBinder {

    /**
     * Passes the service to ServiceBinder; T only types the argument.
     */
    public LocalBinder(T service) {
        super(service);
    }
}
