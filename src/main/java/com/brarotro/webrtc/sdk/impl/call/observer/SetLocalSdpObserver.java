/*
 * Reports the outcome of setting a local description on the event bus: success posts an
 * RTCLocalDescriptionEvent with the description given at construction, and failure posts an
 * RTCErrorEvent holding WebRTC's message.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.impl.event.RTCErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCLocalDescriptionEvent;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.SessionDescription;

public class SetLocalSdpObserver extends DefaultSdpObserver {

    private final EventBus eventBus;
    /**
     * Kept because onSetSuccess receives no arguments, yet the event must carry the description
     * that was set.
     */
    private final SessionDescription sessionDescription;

    public SetLocalSdpObserver(EventBus eventBus, SessionDescription sessionDescription) {
        this.eventBus = eventBus;
        this.sessionDescription = sessionDescription;
    }

    @Override
    public void onSetSuccess() {
        eventBus.post(new RTCLocalDescriptionEvent(sessionDescription));
    }

    @Override
    public void onSetFailure(String errorMessage) {
        eventBus.post(new RTCErrorEvent(new ErrorCode(5991, "EC_UNKNOWN_WEBRTC_ERROR", errorMessage)));
    }
}
