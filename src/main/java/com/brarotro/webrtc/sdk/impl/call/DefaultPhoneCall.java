/*
 * Holds the phone-specific state of a call, its listener and options, on top of DefaultCall's
 * source and destination. It also supplies the relay that turns application-call events into
 * phone-call events. Subclasses such as the outgoing phone call pass the relay from
 * getApplicationCallEventListener to the application call they start, so the events it forwards
 * pass through here. The relay reads the phoneCallEventListener field each time an event arrives,
 * so setEventListener can swap or clear the listener at any time and later events follow the
 * change. Ringing and both machine-detection outcomes also call updateCustomData before
 * forwarding.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFinishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.PhoneCallEventListener;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.options.PhoneCallOptions;
import com.brarotro.webrtc.sdk.impl.event.listener.DefaultApplicationCallEventListener;

/**
 * Class represents default phone call.
 */
public class DefaultPhoneCall extends DefaultCall implements PhoneCall {

    /**
     * Can be null. Every callback in the relay checks for null and drops the event when no
     * listener is set.
     */
    protected PhoneCallEventListener phoneCallEventListener;
    protected PhoneCallOptions callOptions;


    /**
     * Stores the listener and options exactly as given, with no null checks.
     */
    public DefaultPhoneCall(PhoneCallEventListener phoneCallEventListener, PhoneCallOptions callOptions, Endpoint source, Endpoint destination) {
        super(source, destination);
        this.phoneCallEventListener = phoneCallEventListener;
        this.callOptions = callOptions;
    }

    @Override
    public PhoneCallOptions options() {
        return callOptions;
    }

    /**
     * Takes effect for the next event the relay handles, because the relay reads this field rather
     * than a captured copy.
     */
    @Override
    public void setEventListener(PhoneCallEventListener phoneCallEventListener) {
        this.phoneCallEventListener = phoneCallEventListener;
    }

    @Override
    public PhoneCallEventListener getEventListener() {
        return phoneCallEventListener;
    }

    /**
     * Returns a new anonymous relay on each call. Each relay reads this object's fields, so every
     * relay forwards to the same current listener.
     */
    protected ApplicationCallEventListener getApplicationCallEventListener() {
        return new DefaultApplicationCallEventListener() {
            @Override
            public void onRinging(CallRingingEvent callRingingEvent) {
                // Runs before the listener check, so the inherited custom-data update happens even
                // when no listener is set.
                updateCustomData();
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onRinging(callRingingEvent);
                }
            }

            @Override
            public void onEarlyMedia(CallEarlyMediaEvent callEarlyMediaEvent) {
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onEarlyMedia(callEarlyMediaEvent);
                }
            }

            @Override
            public void onEstablished(CallEstablishedEvent callEstablishedEvent) {
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onEstablished(callEstablishedEvent);
                }
            }

            @Override
            public void onHangup(CallHangupEvent callHangupEvent) {
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onHangup(callHangupEvent);
                }
            }

            @Override
            public void onError(ErrorEvent errorEvent) {
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onError(errorEvent);
                }
            }

            @Override
            public void onDialogRecordingStarted(DialogRecordingStartedEvent dialogRecordingStartedEvent) {
                // The dialog-level recording event is translated: only its recording type is
                // copied into a new CallRecordingStartedEvent, which is delivered through
                // onCallRecordingStarted.
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onCallRecordingStarted(new CallRecordingStartedEvent(dialogRecordingStartedEvent.getRecordingType()));
                }
            }

            @Override
            public void onReconnecting(ReconnectingEvent reconnectingEvent) {
                if (phoneCallEventListener != null) {
                    // A new ReconnectingEvent is passed on, and the received object itself is not
                    // handed to the listener.
                    phoneCallEventListener.onReconnecting(new ReconnectingEvent());
                }
            }

            // As with reconnecting, a new ReconnectedEvent replaces the incoming one.
            @Override
            public void onReconnected(ReconnectedEvent reconnected) {
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onReconnected(new ReconnectedEvent());
                }
            }

            @Override
            public void onTalkingWhileMuted(TalkingWhileMutedEvent talkingWhileMutedEvent) {
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onTalkingWhileMuted(talkingWhileMutedEvent);
                }
            }

            @Override
            public void onMachineDetectionFinished(MachineDetectionFinishedEvent machineDetectionFinishedEvent) {
                // Both machine-detection outcomes update custom data first, as ringing does, and
                // then forward the event unchanged.
                updateCustomData();
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onMachineDetectionFinished(machineDetectionFinishedEvent);
                }
            }

            @Override
            public void onMachineDetectionFailed(MachineDetectionFailedEvent machineDetectionFailedEvent) {
                updateCustomData();
                if (phoneCallEventListener != null) {
                    phoneCallEventListener.onMachineDetectionFailed(machineDetectionFailedEvent);
                }
            }
        };
    }
}
