/*
 * Log event for the selected ICE candidate pair, timestamped when built; only its event name
 * differs from the plain candidate-pair event.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.stats.CandidatePair;

public class SelectedIceCandidatePairLogEvent extends LogEvent {

    private final CandidatePair data;

    public SelectedIceCandidatePairLogEvent(String callId, CandidatePair candidatePair) {
        super("ice-selected-candidate-pair", callId);
        this.data = candidatePair;
    }
}
