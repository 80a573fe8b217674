package com.brarotro.webrtc.sdk.impl.event;

import android.content.Context;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.LocalVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingApplicationCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingWebrtcCall;
import com.brarotro.webrtc.sdk.impl.event.application.RTCIncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCHangupEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIncomingCallEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.model.User;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.VideoTrack;

/**
 * Builds public SDK events and incoming call objects from internal events. The callee's identity
 * comes from the gateway's current token, not from the incoming event.
 */
public final class EventFactory {

    private EventFactory() {
        //disallow instantiation
    }

    public static IncomingCallEvent incomingCall(RTCIncomingCallEvent rtcIncomingCallEvent,
                                                 Gateway gateway,
                                                 Context context,
                                                 EventBus eventBus) {
        // The gateway token is read twice, once to derive the callee and once for the call itself.
        // The custom data goes to both the call and the event.
        DefaultIncomingCall incomingCall = new DefaultIncomingCall(rtcIncomingCallEvent.getCallId(),
                rtcIncomingCallEvent.getCorrelationId(),
                rtcIncomingCallEvent.getCaller(),
                getCallee(gateway),
                context,
                rtcIncomingCallEvent.getHasVideo(),
                rtcIncomingCallEvent.getRecordingOptions(),
                rtcIncomingCallEvent.getCustomData(),
                rtcIncomingCallEvent.getSessionDescription(),
                gateway,
                eventBus,
                gateway.getToken());
        return new IncomingCallEvent(incomingCall, rtcIncomingCallEvent.getCustomData());
    }

    public static IncomingApplicationCallEvent incomingApplicationCall(RTCIncomingApplicationCallEvent rtcIncomingApplicationCallEvent,
                                                                       Gateway gateway,
                                                                       Context context,
                                                                       EventBus eventBus) {

        // The callee here is only the identity string, which is parsed from the token.
        DefaultIncomingApplicationCall incomingApplicationCall = new DefaultIncomingApplicationCall(
                gateway, eventBus, context,
                rtcIncomingApplicationCallEvent.getSessionDescription(),
                rtcIncomingApplicationCallEvent.getCorrelationId(),
                rtcIncomingApplicationCallEvent.getFrom(),
                rtcIncomingApplicationCallEvent.getFromDisplayName(),
                getCurrentUserIdentity(gateway),
                rtcIncomingApplicationCallEvent.getApplicationId(),
                gateway.getToken()
        );

        return new IncomingApplicationCallEvent(incomingApplicationCall, rtcIncomingApplicationCallEvent.getCustomData());
    }

    public static IncomingWebrtcCallEvent incomingWebrtcCallEvent(RTCIncomingApplicationCallEvent rtcIncomingApplicationCallEvent,
                                                                  Gateway gateway,
                                                                  Context context,
                                                                  EventBus eventBus) {

        // Built from an application call event, but it takes no application id or callee identity.
        DefaultIncomingWebrtcCall incomingWebrtcCall = new DefaultIncomingWebrtcCall(
                gateway, eventBus, context,
                rtcIncomingApplicationCallEvent.getSessionDescription(),
                rtcIncomingApplicationCallEvent.getCorrelationId(),
                rtcIncomingApplicationCallEvent.getFrom(),
                rtcIncomingApplicationCallEvent.getFromDisplayName(),
                gateway.getToken()
        );

        return new IncomingWebrtcCallEvent(incomingWebrtcCall, rtcIncomingApplicationCallEvent.getCustomData());
    }

    public static CallEarlyMediaEvent callEarlyMedia() {
        return new CallEarlyMediaEvent();
    }

    public static CallEstablishedEvent callEstablished(VideoTrack local, VideoTrack remote) {
        return new CallEstablishedEvent(wrap(local), wrap(remote));
    }

    public static CallHangupEvent hangup(RTCHangupEvent rtcHangupEvent) {
        ErrorCode errorCode = rtcHangupEvent.getErrorCode();
        // Copies id, name and description into a new ErrorCode. A null error code throws
        // NullPointerException.
        return new CallHangupEvent(new ErrorCode(errorCode.getId(), errorCode.getName(), errorCode.getDescription()));
    }

    public static CallErrorEvent error(RTCErrorEvent rtcErrorEvent) {
        ErrorCode errorCode = rtcErrorEvent.getErrorCode();
        return new CallErrorEvent(new ErrorCode(errorCode.getId(), errorCode.getName(), errorCode.getDescription()));
    }

    public static CallRingingEvent callRinging() {
        return new CallRingingEvent();
    }

    /**
     * A null track maps to null, so events can be built before a local or remote track exists.
     */
    public static RTCVideoTrack wrap(VideoTrack videoTrack) {
        return videoTrack != null
                ? new RTCVideoTrack(videoTrack)
                : null;
    }

    /**
     * The token is parsed again on every call. Identity and display name come from the current
     * token.
     */
    private static User getCallee(Gateway gateway) {
        String token = gateway.getToken();
        AccessToken accessToken = new AccessToken(token);
        return new User(accessToken.getIdentity(), accessToken.getDisplayName());
    }

    private static String getCurrentUserIdentity(Gateway gateway) {
        String token = gateway.getToken();
        AccessToken accessToken = new AccessToken(token);
        return accessToken.getIdentity();
    }

    /**
     * Arguments are remote first, then local, which is the reverse of callEstablished.
     */
    public static CallUpdatedEvent callUpdated(VideoTrack remoteTrack, VideoTrack localTrack) {
        return new CallUpdatedEvent(wrap(remoteTrack), wrap(localTrack));
    }

    public static LocalVideoAddedEvent localVideoAdded(VideoTrack localTrack) {
        return new LocalVideoAddedEvent(wrap(localTrack));
    }

}
