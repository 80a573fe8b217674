/*
 * Wraps a Retrofit callback so that failures are retried: each failure re-enqueues the call after
 * a delay on the main looper. After five retries it hands the error to onFailureAfterRetry.
 */
package com.brarotro.webrtc.sdk.logging;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Call;
import retrofit2.Callback;

public abstract class RetryableCallback<T> implements Callback<T> {

    private static final Logger LOGGER = Logger.getLogger(RetryableCallback.class.getName());
    private static final long RETRY_DELAY = 2000;
    private static final int RETRY_COUNT = 5;

    private int retryCount;

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        retryCount += 1;
        if (retryCount <= RETRY_COUNT) {
            LOGGER.warn(String.format("Network error occurred, retrying to submit logs: %s", t.getMessage()));
            new Handler(Looper.getMainLooper()).postDelayed(() -> retry(call), RETRY_DELAY);
            return;
        }
        onFailureAfterRetry(t);
    }

    public abstract void onFailureAfterRetry(Throwable t);

    /**
     * A Retrofit Call runs only once, so a clone is enqueued. Passing this same callback keeps
     * retryCount counting across attempts.
     */
    private void retry(Call<T> call) {
        call.clone().enqueue(this);
    }
}
