package com.brarotro.webrtc.sdk.api.model.participant;

/** WebRTC connection state of a participant. */
public enum ParticipantState {
    JOINING, JOINED
}
