/*
 * Continues offer or answer creation by installing the created description as the local one, with
 * a SetLocalSdpObserver that reports the result on the same event bus. A creation failure is
 * posted to that bus as an RTCErrorEvent carrying WebRTC's message.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.impl.event.RTCErrorEvent;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class CreateSdpObserver extends DefaultSdpObserver {

    private final EventBus eventBus;
    private final PeerConnection peerConnection;

    public CreateSdpObserver(EventBus eventBus, PeerConnection peerConnection) {
        this.eventBus = eventBus;
        this.peerConnection = peerConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription localDescription) {
        // The same description object goes to both the observer and the call, so the later success
        // event carries exactly what was set.
        this.peerConnection.setLocalDescription(new SetLocalSdpObserver(eventBus, localDescription), localDescription);
    }

    @Override
    public void onCreateFailure(String errorMessage) {
        // Uses the same code and name as SetLocalSdpObserver's failure, so listeners cannot tell
        // creation from setting failures by code alone.
        eventBus.post(new RTCErrorEvent(new ErrorCode(5991, "EC_UNKNOWN_WEBRTC_ERROR", errorMessage)));
    }

}
