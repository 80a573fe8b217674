/*
 * Records when a call started, was established and ended, and derives its length in whole seconds
 * from the established and end times. The start time is fixed at construction. Joined and
 * established are the same moment, set through either name.
 */
package com.brarotro.webrtc.sdk.impl.call;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CallDuration {

    private Date startTime;
    private Date establishTime;
    private Date endTime;

    CallDuration() {
    	setStartTime(new Date());
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEstablishTime() {
        return establishTime;
    }

    public Date getJoinTime() {
        return getEstablishTime();
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Zero until established, then counts up to now while running, and is fixed once ended; for
     * example established at 1000 ms and ended at 66900 ms gives 65900 ms, truncated to 65.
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

    /**
     * Each call overwrites the earlier established moment.
     */
    public void setCallEstablished() {
    	setEstablishTime(new Date());
    }

    public void setCallJoined() {
    	setCallEstablished();
    }

    public void setCallEnded() {
    	setEndTime(new Date());
    }

    private int getDurationInSeconds(Date currentTime) {
        return (int) TimeUnit.MILLISECONDS.toSeconds(currentTime.getTime() - establishTime.getTime());
    }
    
    private void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
    
    private void setEstablishTime(Date establishTime) {
        this.establishTime = establishTime;
    }

    private void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
