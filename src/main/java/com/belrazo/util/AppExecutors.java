package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors: one thread for disk work and a handler on the main thread.
 */
public final class AppExecutors {

    private static final Executor DISK_IO = Executors.newSingleThreadExecutor();
    private static Handler sMainHandler;

    private AppExecutors() {
    }

    public static Executor diskIO() {
        return DISK_IO;
    }

    public static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
