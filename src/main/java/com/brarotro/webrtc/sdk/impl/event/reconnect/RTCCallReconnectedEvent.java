/*
 * Bundles what a reconnect produces: separate call, conference and dialog reconnect states, plus a
 * WebRTC session description. All four references are final and set once in the constructor.
 * Lombok's @Data bases equals and hashCode on all four fields. The constructor does not check for
 * null, so readers must handle whichever states a caller leaves out.
 */
package com.brarotro.webrtc.sdk.impl.event.reconnect;

import org.webrtc.SessionDescription;

import lombok.Data;

@Data
public class RTCCallReconnectedEvent {

    private final CallReconnectState callState;
    private final ConferenceReconnectState conferenceState;
    private final DialogReconnectState dialogState;
    private final SessionDescription description;

    /**
     * Assigns the arguments directly and does not validate or copy them.
     */
    public RTCCallReconnectedEvent(CallReconnectState callState,
                                   ConferenceReconnectState conferenceState,
                                   DialogReconnectState dialogState,
                                   SessionDescription description) {

        this.callState = callState;
        this.conferenceState = conferenceState;
        this.dialogState = dialogState;
        this.description = description;
    }

    public CallReconnectState getCallState() {
        return callState;
    }

    public ConferenceReconnectState getConferenceState() {
        return conferenceState;
    }

    public DialogReconnectState getDialogState() {
        return dialogState;
    }

    /**
     * Returns the same object as getDescription; the two accessors are interchangeable.
     */
    public SessionDescription getSessionDescription() {
        return description;
    }

    /**
     * Returns the same field as getSessionDescription.
     */
    public SessionDescription getDescription() {
        return description;
    }
}
