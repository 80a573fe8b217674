/*
 * Implements the participant network quality listener with one empty callback. Quality changes
 * reported for a participant are received here and dropped, with no state kept.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.ParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.network.ParticipantNetworkQualityChangedEvent;

public class DefaultParticipantNetworkQualityEventListener implements ParticipantNetworkQualityEventListener {

    @Override
    public void onParticipantNetworkQualityChanged(ParticipantNetworkQualityChangedEvent participantNetworkQualityChangedEvent) {

    }
}
