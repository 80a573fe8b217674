/*
 * Holds one conference participant: a fixed identity, an optional display name, and a muted flag
 * that is the only mutable field, so the same object can be updated as mute state changes. equals
 * is not overridden, so two instances with the same identity compare unequal.
 */
package com.brarotro.webrtc.sdk.api.conference;

import androidx.annotation.NonNull;

public class ConferenceUser {

    private final String identity;
    private final String displayName;
    private boolean muted;

    /**
     * The display name is null here, and toString then prints it as displayName='null'.
     */
    public ConferenceUser(String identity) {
        this(identity, null, false);
    }

    public ConferenceUser(String identity, String displayName) {
        this(identity, displayName, false);
    }

    public ConferenceUser(String identity, String displayName, boolean muted) {
        this.identity = identity;
        this.displayName = displayName;
        this.muted = muted;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConferenceUser{" +
                "identity='" + identity + '\'' +
                ", displayName='" + displayName + '\'' +
                ", muted=" + muted +
                '}';
    }
}
