/*
 * Records when a call starts, is established and ends, and derives talk time in whole seconds from
 * establishment rather than start. Calling a setter again overwrites its time.
 */
package com.brarotro.webrtc.sdk.impl.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CallDuration {

    @NonNull
    private final Date startTime;

    @Nullable
    private Date establishTime;

    @Nullable
    private Date endTime;

    public CallDuration() {
        startTime = new Date();
    }

    @NonNull
    public Date getStartTime() {
        return startTime;
    }

    @Nullable
    public Date getEstablishTime() {
        return establishTime;
    }

    @Nullable
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Returns 0 before establishment, the seconds since establishment while the call runs, and
     * establishment to end once it has ended.
     */
    public int duration() {

        if (establishTime == null) {
            return 0;
        }

        if (endTime == null) {
            return getDurationInSeconds(new Date());
        }

        return getDurationInSeconds(endTime);
    }

    public void setCallEstablished() {
        establishTime = new Date();
    }

    public void setCallEnded() {
        endTime = new Date();
    }

    private int getDurationInSeconds(@NonNull final Date currentTime) {

        if (establishTime != null) {
            // Truncates to whole seconds: established at 1,000 ms and ended at 6,900 ms gives
            // 5,900 ms, so 5.
            return (int) TimeUnit.MILLISECONDS.toSeconds(currentTime.getTime() - establishTime.getTime());
        }

        return 0;
    }
}
