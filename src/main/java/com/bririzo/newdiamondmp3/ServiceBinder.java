package com.bririzo.newdiamondmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a bound client the service it belongs to. The reference is weak so a
 * client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder extends Binder {

    public final WeakReference<Object> service;

    public ServiceBinder(Object service) {
        // get() returns null once the service has been collected, so callers must check it.
        this.service = new WeakReference<Object>(service);
    }
}
