/*
 * Mutable video state of a participant, holding a single blind flag.
 */
package com.brarotro.webrtc.sdk.api.model.participant;

/** Video state of a participant. */
public class Video {

    private boolean blind;

    public Video(boolean blind) {
        this.blind = blind;
    }

    public Boolean getBlind() {
        return blind;
    }

    /**
     * A null argument throws NullPointerException on unboxing.
     */
    public void setBlind(Boolean blind) {
        this.blind = blind;
    }
}
