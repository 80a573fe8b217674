/*
 * Carries the inserted count returned for a log submission.
 */
package com.brarotro.webrtc.sdk.impl.log;

public class LogResponse {

    private int inserted;

    public int getInserted() {
        return inserted;
    }

    public void setInserted(int inserted) {
        this.inserted = inserted;
    }
}
