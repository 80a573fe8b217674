/*
 * Wraps a candidate pair in an ice-candidate-pair log event stamped with the current time; Gson
 * serializes its private data field.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.stats.CandidatePair;

public class IceCandidatePairLogEvent extends LogEvent {

    private final CandidatePair data;

    public IceCandidatePairLogEvent(String callId, CandidatePair candidatePair) {
        super("ice-candidate-pair", callId);
        this.data = candidatePair;
    }
}
