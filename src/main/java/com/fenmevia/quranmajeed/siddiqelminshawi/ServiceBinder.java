package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service to its clients.
 */
public class ServiceBinder<T extends Service> extends Binder {

    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
