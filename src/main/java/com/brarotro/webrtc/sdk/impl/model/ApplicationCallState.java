package com.brarotro.webrtc.sdk.impl.model;

/**
 * Where an application call stands: on its own, in a dialog or in a conference.
 */
public enum ApplicationCallState {
    STANDALONE,
    IN_DIALOG,
    IN_CONFERENCE
}
