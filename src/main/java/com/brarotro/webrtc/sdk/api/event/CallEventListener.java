/*
 * Declares call-progress callbacks like BasicCallEventListener, but with CallErrorEvent for errors
 * and an extra onUpdated. It shares no supertype with that interface, so neither can be used in
 * place of the other.
 */
package com.brarotro.webrtc.sdk.api.event;

import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallUpdatedEvent;

public interface CallEventListener {

    void onEarlyMedia(CallEarlyMediaEvent earlyMediaEvent);

    void onEstablished(CallEstablishedEvent established);

    void onHangup(CallHangupEvent hangup);

    void onError(CallErrorEvent error);

    void onRinging(CallRingingEvent ringing);

    void onUpdated(CallUpdatedEvent updated);
}
