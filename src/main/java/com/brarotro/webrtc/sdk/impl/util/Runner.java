package com.brarotro.webrtc.sdk.impl.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread hops: runAsync for independent background work, runOnBackendThread for SDK work that
 * must run one task at a time, in submission order.
 */
public final class Runner {

    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(daemon("brarotro-async"));
    private static final ExecutorService BACKEND = Executors.newSingleThreadExecutor(daemon("brarotro-backend"));

    private Runner() {
    }

    public static void runAsync(Runnable runnable) {
        ASYNC.execute(runnable);
    }

    public static void runOnBackendThread(Runnable runnable) {
        BACKEND.execute(runnable);
    }

    static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
