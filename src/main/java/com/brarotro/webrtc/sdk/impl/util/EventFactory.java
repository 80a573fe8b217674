/*
 * Builds the event objects the SDK hands to listeners. Each incoming-call builder turns a raw RTC
 * incoming call event into a call object bound to the gateway, event bus and Android context. It
 * then loads the remote session description into that call and wraps it, together with custom
 * data, in a public event. Small helpers create empty ringing and early-media events and wrap
 * native video tracks.
 */
package com.brarotro.webrtc.sdk.impl.util;

import android.content.Context;

import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingApplicationCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingWebrtcCall;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCIncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;

import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.VideoTrack;

public final class EventFactory {

    private EventFactory() {
        //disallow instantiation
    }

    public static IncomingApplicationCallEvent incomingApplicationCall(RTCIncomingApplicationCallEvent rtcIncomingApplicationCallEvent,
                                                                       Gateway gateway,
                                                                       Context context,
                                                                       EventBus eventBus) {

        // The application call gets the caller's id, the display name and the calls configuration
        // id, plus the current user's identity parsed from the gateway token.
        DefaultIncomingApplicationCall incomingApplicationCall = new DefaultIncomingApplicationCall(
                gateway, eventBus, context,
                rtcIncomingApplicationCallEvent.getCallId(),
                rtcIncomingApplicationCallEvent.getFrom(),
                rtcIncomingApplicationCallEvent.getFromDisplayName(),
                getCurrentUserIdentity(gateway),
                rtcIncomingApplicationCallEvent.getCallsConfigurationId()
        );
        // This is set before the event is built, so a listener receiving the event already has a
        // call that holds the remote session description.
        incomingApplicationCall.setRemoteDescription(rtcIncomingApplicationCallEvent.getSessionDescription());

        // Custom data comes straight from the RTC event, unlike the WebRTC builder, which takes it
        // as a separate argument.
        return new IncomingApplicationCallEvent(incomingApplicationCall, rtcIncomingApplicationCallEvent.getCustomData());
    }

    /**
     * The custom data maps come from the caller, which may have split them out of a legacy
     * payload. Remote video is announced by the internal "isVideo" key.
     */
    public static IncomingWebrtcCallEvent incomingWebrtcCallEvent(RTCIncomingApplicationCallEvent rtcIncomingApplicationCallEvent,
                                                                  Gateway gateway,
                                                                  Context context,
                                                                  EventBus eventBus,
                                                                  Map<String, String> customData,
                                                                  Map<String, String> internalCustomData) {

        // Unlike the application call, this one receives the raw gateway token rather than an
        // identity, and it gets no calls configuration id.
        DefaultIncomingWebrtcCall incomingWebrtcCall = new DefaultIncomingWebrtcCall(
                gateway, eventBus, context,
                rtcIncomingApplicationCallEvent.getCallId(),
                rtcIncomingApplicationCallEvent.getFrom(),
                rtcIncomingApplicationCallEvent.getFromDisplayName(),
                gateway.getToken(),
                Objects.equals(internalCustomData.get("isVideo"), "true")
        );
        incomingWebrtcCall.setRemoteDescription(rtcIncomingApplicationCallEvent.getSessionDescription());

        return new IncomingWebrtcCallEvent(incomingWebrtcCall, customData);
    }

    public static CallEarlyMediaEvent callEarlyMedia() {
        return new CallEarlyMediaEvent();
    }

    public static CallRingingEvent callRinging() {
        return new CallRingingEvent();
    }

    /**
     * A null track yields null rather than a wrapper, so callers must check the result.
     */
    public static RTCVideoTrack wrap(VideoTrack videoTrack) {
        return videoTrack != null
                ? new RTCVideoTrack(videoTrack)
                : null;
    }

    /**
     * Parses the gateway's current token again on each call and returns the identity it carries.
     */
    private static String getCurrentUserIdentity(Gateway gateway) {
        return new AccessToken(gateway.getToken()).getIdentity();
    }
}
