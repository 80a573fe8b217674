/*
 * Checked error a filter throws from start; the manager then passes it to the event listener.
 */
package com.brarotro.webrtc.sdk.videofilter;

public class VideoFilterException extends Exception {

    public VideoFilterException(String errorMessage) {
        super(errorMessage);
    }

    public VideoFilterException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
