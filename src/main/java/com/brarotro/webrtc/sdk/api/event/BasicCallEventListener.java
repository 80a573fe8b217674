/*
 * Declares the five call-progress callbacks: ringing, early media, established, hangup and error.
 * WebrtcCallEventListener extends it, and errors arrive as the conference package's ErrorEvent.
 */
package com.brarotro.webrtc.sdk.api.event;

import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.conference.ErrorEvent;

public interface BasicCallEventListener {

    void onRinging(CallRingingEvent ringing);

    void onEarlyMedia(CallEarlyMediaEvent earlyMediaEvent);

    void onEstablished(CallEstablishedEvent established);

    void onHangup(CallHangupEvent hangup);

    void onError(ErrorEvent error);
}
