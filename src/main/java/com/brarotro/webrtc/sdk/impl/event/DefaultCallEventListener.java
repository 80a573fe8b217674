/*
 * Implements every call event callback as a no-op, so an instance can be registered wherever a
 * listener is required and each call event reaching it is dropped.
 */
package com.brarotro.webrtc.sdk.impl.event;

import com.brarotro.webrtc.sdk.api.event.CallEventListener;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallUpdatedEvent;

/**
 * Subclasses can override just the callbacks they care about; the rest keep ignoring their events,
 * hangup and error included.
 */
public class DefaultCallEventListener implements CallEventListener {

    @Override
    public void onEstablished(CallEstablishedEvent callEstablishedEvent) {
        // empty impl
    }

    @Override
    public void onRinging(CallRingingEvent callRingingEvent) {
        // empty impl
    }

    @Override
    public void onEarlyMedia(CallEarlyMediaEvent callEarlyMediaEvent) {
        // empty impl
    }

    @Override
    public void onHangup(CallHangupEvent callHangupEvent) {
        // empty impl
    }

    @Override
    public void onError(CallErrorEvent callErrorEvent) {
        // empty impl
    }

    @Override
    public void onUpdated(CallUpdatedEvent callUpdatedEvent) {
        // empty impl
    }
}
