package com.brarotro.webrtc.sdk.impl.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs an action on a background thread, retrying it with backoff while it throws a
 * RuntimeException. Attempt n (from 0) waits delay * 2^n ms, at most maxDelay, before it runs.
 * After maxAttempts failures the failure callback runs; after a run that does not throw, the
 * success callback. Each callback slot holds one callback, replaced on each registration.
 */
public class AsyncRetry {

    public enum BackoffStrategy {
        EXPONENTIAL
    }

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(Runner.daemon("brarotro-retry"));

    private final long delay;
    private final long maxDelay;
    private final int maxAttempts;
    private volatile Runnable onSuccess;
    private volatile Runnable onFailure;
    /**
     * Bumped by every execute and cancel, so attempts of an older run stop themselves.
     */
    private long run;
    private ScheduledFuture<?> pending;

    private AsyncRetry(Builder builder) {
        this.delay = builder.delay;
        this.maxDelay = builder.maxDelay;
        this.maxAttempts = builder.maxAttempts;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Stops any earlier run and starts a new one.
     */
    public synchronized void execute(Runnable action) {
        cancel();
        schedule(action, 0, run);
    }

    public void onSuccess(Runnable callback) {
        this.onSuccess = callback;
    }

    public void onFailure(Runnable callback) {
        this.onFailure = callback;
    }

    /**
     * Stops the current run; no further attempt or callback of it happens.
     */
    public synchronized void cancel() {
        run++;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private synchronized void schedule(Runnable action, int attempt, long runId) {
        long wait = Math.min(maxDelay, delay << Math.min(attempt, 30));
        pending = EXECUTOR.schedule(() -> attempt(action, attempt, runId), wait, TimeUnit.MILLISECONDS);
    }

    private void attempt(Runnable action, int attempt, long runId) {
        synchronized (this) {
            if (runId != run) {
                return;
            }
        }
        try {
            action.run();
        } catch (RuntimeException e) {
            synchronized (this) {
                if (runId != run) {
                    return;
                }
                if (attempt + 1 < maxAttempts) {
                    schedule(action, attempt + 1, runId);
                    return;
                }
            }
            finish(runId, onFailure);
            return;
        }
        finish(runId, onSuccess);
    }

    private void finish(long runId, Runnable callback) {
        synchronized (this) {
            if (runId != run) {
                return;
            }
            run++;
            pending = null;
        }
        if (callback != null) {
            callback.run();
        }
    }

    public static class Builder {
        private long delay;
        private long maxDelay = Long.MAX_VALUE;
        private int maxAttempts = 1;

        public Builder delay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder maxDelay(long maxDelay) {
            this.maxDelay = maxDelay;
            return this;
        }

        public Builder maxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        /**
         * EXPONENTIAL is the only strategy.
         */
        public Builder backoff(BackoffStrategy backoff) {
            return this;
        }

        public AsyncRetry build() {
            return new AsyncRetry(this);
        }
    }
}
