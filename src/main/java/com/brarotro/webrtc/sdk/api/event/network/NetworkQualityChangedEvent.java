/*
 * Immutable event pairing the new local network quality with a snapshot of current media stats,
 * both fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.event.network;

import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;
import com.brarotro.webrtc.sdk.api.model.stats.CurrentMediaStats;

/** Represents event about change of local network quality, with current media stats. */
public class NetworkQualityChangedEvent {

    private final NetworkQuality networkQuality;
    /**
     * The stats come in the same object as the quality, so a listener gets both in one callback
     * without a second query.
     */
    private final CurrentMediaStats currentMediaStats;

    public NetworkQualityChangedEvent(NetworkQuality networkQuality, CurrentMediaStats currentMediaStats) {
        this.networkQuality = networkQuality;
        this.currentMediaStats = currentMediaStats;
    }

    public NetworkQuality getNetworkQuality() {
        return networkQuality;
    }

    public CurrentMediaStats getCurrentMediaStats() {
        return currentMediaStats;
    }
}
