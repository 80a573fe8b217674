package com.brarotro.webrtc.sdk.api.event.listener;

/** Defines callbacks for Viber calls. */
public interface ViberCallEventListener extends CallEventListener {
}
