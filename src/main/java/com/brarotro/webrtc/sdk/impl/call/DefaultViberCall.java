/*
 * Holds the viber-specific state of a call, its listener and options, on top of DefaultCall's
 * source and destination. It builds the relay listener that DefaultOutgoingViberCall hands to its
 * application call. The relay mirrors the one in DefaultPhoneCall but has no machine-detection
 * callbacks. It forwards ringing, early media, established, hangup, error, recording, reconnect
 * and talking-while-muted events to whichever ViberCallEventListener is set when each event
 * arrives. A listener set later through setEventListener receives all later events, and while the
 * field is null those events are dropped.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.call.ViberCall;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ViberCallEventListener;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.options.ViberCallOptions;
import com.brarotro.webrtc.sdk.impl.event.listener.DefaultApplicationCallEventListener;

/**
 * Class represents default viber call.
 */
public class DefaultViberCall extends DefaultCall implements ViberCall {

    /**
     * May be null at any time; each relay callback tests it before forwarding.
     */
    protected ViberCallEventListener viberCallEventListener;
    protected ViberCallOptions callOptions;

    /**
     * Passes source and destination up to DefaultCall and stores the listener and options
     * unchanged.
     */
    public DefaultViberCall(ViberCallEventListener viberCallEventListener, ViberCallOptions callOptions, Endpoint source, Endpoint destination) {
        super(source, destination);
        this.viberCallEventListener = viberCallEventListener;
        this.callOptions = callOptions;
    }

    @Override
    public ViberCallOptions options() {
        return callOptions;
    }

    /**
     * Only the field changes, so swapping listeners mid-call needs no re-registration with the
     * application call.
     */
    @Override
    public void setEventListener(ViberCallEventListener viberCallEventListener) {
        this.viberCallEventListener = viberCallEventListener;
    }

    @Override
    public ViberCallEventListener getEventListener() {
        return viberCallEventListener;
    }

    /**
     * Each call yields a new anonymous relay bound to this call. The relay looks up the listener
     * field only when an event comes in, so it keeps working across listener changes.
     */
    protected ApplicationCallEventListener getApplicationCallEventListener() {
        return new DefaultApplicationCallEventListener() {
            @Override
            public void onRinging(CallRingingEvent callRingingEvent) {
                // Ringing is the only event here that triggers updateCustomData, and it does so
                // even when no listener is set.
                updateCustomData();
                if (viberCallEventListener != null) {
                    viberCallEventListener.onRinging(callRingingEvent);
                }
            }

            @Override
            public void onEarlyMedia(CallEarlyMediaEvent callEarlyMediaEvent) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onEarlyMedia(callEarlyMediaEvent);
                }
            }

            @Override
            public void onEstablished(CallEstablishedEvent callEstablishedEvent) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onEstablished(callEstablishedEvent);
                }
            }

            @Override
            public void onHangup(CallHangupEvent callHangupEvent) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onHangup(callHangupEvent);
                }
            }

            @Override
            public void onError(ErrorEvent errorEvent) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onError(errorEvent);
                }
            }

            @Override
            public void onDialogRecordingStarted(DialogRecordingStartedEvent dialogRecordingStartedEvent) {
                // Recording start is reported under a different callback: a
                // CallRecordingStartedEvent is built from the dialog event's recording type alone.
                if (viberCallEventListener != null) {
                    viberCallEventListener.onCallRecordingStarted(new CallRecordingStartedEvent(dialogRecordingStartedEvent.getRecordingType()));
                }
            }

            // New ReconnectingEvent and ReconnectedEvent objects are passed on instead of the
            // received ones.
            @Override
            public void onReconnecting(ReconnectingEvent reconnectingEvent) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onReconnecting(new ReconnectingEvent());
                }
            }

            @Override
            public void onReconnected(ReconnectedEvent reconnected) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onReconnected(new ReconnectedEvent());
                }
            }

            @Override
            public void onTalkingWhileMuted(TalkingWhileMutedEvent talkingWhileMutedEvent) {
                if (viberCallEventListener != null) {
                    viberCallEventListener.onTalkingWhileMuted(talkingWhileMutedEvent);
                }
            }
        };
    }
}
