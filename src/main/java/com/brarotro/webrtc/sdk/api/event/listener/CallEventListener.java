package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;

/**
 * Common events for every call.
 */
public interface CallEventListener {

    /**
     * Triggered on remote end accept, also triggered when placing call in preconnect stage and ringing tone can be heard in speaker.
     *
     * @param event structured {@link CallRingingEvent} event's data.
     */
    void onRinging(CallRingingEvent event);

    /**
     * Triggered on remote end accept, but when early media was sent occur on trunk.
     *
     * @param event structured {@link CallEarlyMediaEvent} event's data.
     */
    void onEarlyMedia(CallEarlyMediaEvent event);

    /**
     * Triggered when the call is about to be established. This event includes any
     * Explicit call set-up or early media scenario.
     *
     * @param event structured {@link CallEstablishedEvent} event's data.
     */
    void onEstablished(CallEstablishedEvent event);

    /**
     * Triggered when the call has ended. This event covers all the call-ending scenarios such as
     * ordinary hang up, failure, rejection and all the other reasons.
     *
     * @param event structured {@link CallHangupEvent} event's data.
     */
    void onHangup(CallHangupEvent event);

    /**
     * Triggered when an error occurs for the underlying call, e.g. network timeout, etc.
     *
     * @param event structured {@link ErrorEvent} event's data.
     */

    void onError(ErrorEvent event);

    /**
     * Triggered when call audio recording started.
     *
     * @param event structured {@link CallRecordingStartedEvent} event's data.
     */
    void onCallRecordingStarted(CallRecordingStartedEvent event);

    /**
     * Triggered on start reconnecting process.
     *
     * @param event structured {@link ReconnectingEvent} event's data.
     */
    void onReconnecting(ReconnectingEvent event);

    /**
     * Triggered on finish reconnecting process.
     *
     * @param event structured {@link ReconnectedEvent} event's data.
     */
    void onReconnected(ReconnectedEvent event);


    /**
     * Triggered when detected talking, but also muted.
     *
     * @param event structured {@link TalkingWhileMutedEvent} event's data.
     */
    void onTalkingWhileMuted(TalkingWhileMutedEvent event);

}
