package com.mivorio.dev241078.app883936;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients. It holds the service only
 * weakly, so a client that keeps the binder does not keep a destroyed service alive; get() is
 * then null.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
