/*
 * Mutable audio state of one participant, made of muted, deaf and talking flags; talking defaults
 * to false when the two-argument constructor is used.
 */
package com.brarotro.webrtc.sdk.api.model.participant;

/** Audio state of a participant; flags are kept as primitives so getters return canonical Boolean values. */
public class Audio {

    private boolean muted;
    private boolean deaf;
    private boolean talking;

    public Audio(boolean muted, boolean deaf) {
        this(muted, deaf, false);
    }

    public Audio(boolean muted, boolean deaf, boolean talking) {
        this.muted = muted;
        this.deaf = deaf;
        this.talking = talking;
    }

    public Boolean getMuted() {
        return muted;
    }

    /**
     * Passing null throws NullPointerException when it is unboxed into the primitive field;
     * setDeaf behaves the same way.
     */
    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    public Boolean getDeaf() {
        return deaf;
    }

    public void setDeaf(Boolean deaf) {
        this.deaf = deaf;
    }

    /**
     * Unlike the muted and deaf getters, this one returns a primitive boolean.
     */
    public boolean getTalking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }
}
