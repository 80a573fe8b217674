package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.network.ParticipantNetworkQualityChangedEvent;

/** Event listener for network quality changes of call participants. */
public interface ParticipantNetworkQualityEventListener {

    void onParticipantNetworkQualityChanged(ParticipantNetworkQualityChangedEvent event);
}
