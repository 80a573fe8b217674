/*
 * Holds one pairing of a local and a remote ICE candidate with its current round-trip time, state
 * and count of requests sent. Equality and hashing use only the two candidates, so pairs with the
 * same endpoints match in a set or map even when their measurements differ.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import java.math.BigInteger;
import java.util.Objects;

public class CandidatePair {

    private final RtcIceCandidate local;
    private final RtcIceCandidate remote;
    /**
     * Boxed, so it stays null when null is passed in; the constructor checks nothing.
     */
    private final Double currentRtt;
    private final String state;
    private final BigInteger requestsSent;

    public CandidatePair(RtcIceCandidate local, RtcIceCandidate remote, Double currentRtt, String state, BigInteger requestsSent) {
        this.local = local;
        this.remote = remote;
        this.currentRtt = currentRtt;
        this.state = state;
        this.requestsSent = requestsSent;
    }

    public RtcIceCandidate getLocal() {
        return local;
    }

    public RtcIceCandidate getRemote() {
        return remote;
    }

    public Double getCurrentRtt() {
        return currentRtt;
    }

    public String getState() {
        return state;
    }

    public BigInteger getRequestsSent() {
        return requestsSent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof CandidatePair))
            return false;

        CandidatePair that = (CandidatePair) o;
        // Round-trip time, state and request count are left out of the comparison, matching
        // hashCode.
        return Objects.equals(local, that.local) && Objects.equals(remote, that.remote);
    }

    @Override
    public int hashCode() {
        return Objects.hash(local, remote);
    }
}
