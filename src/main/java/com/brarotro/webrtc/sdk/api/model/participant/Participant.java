package com.brarotro.webrtc.sdk.api.model.participant;

import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.role.Role;

/**
 * Only role and the disconnected flag can change after construction; state, endpoint, callId and
 * media stay fixed.
 */
public class Participant {

    private final ParticipantState state;
    private final Endpoint endpoint;
    private final String callId;
    private final ParticipantMedia media;
    private Role role;
    private boolean disconnected;

    public Participant(ParticipantState state, ParticipantMedia media, Endpoint endpoint, boolean disconnected, String callId, Role role) {
        this.state = state;
        this.media = media;
        this.endpoint = endpoint;
        this.disconnected = disconnected;
        this.callId = callId;
        this.role = role;
    }

    /**
     * Builds a participant from an endpoint alone: it starts JOINING, connected, with every media
     * flag off, an empty call id and no role.
     */
    public Participant(Endpoint endpoint) {
        this.state = ParticipantState.JOINING;
        this.media = new ParticipantMedia();
        this.endpoint = endpoint;
        this.disconnected = false;
        // An empty string, not null, so getCallId never returns null for participants made this
        // way.
        this.callId = "";
        // The role stays null until setRole is called, so getRole can return null.
        this.role = null;
    }

    /**
     * State of the participant represents it's WebRTC connection status between client and the server.
     */
    public ParticipantState getState() {
        return state;
    }

    /**
     * Information about participant media (microphone and camera) states.
     */
    public ParticipantMedia getMedia() {
        return media;
    }

    /**
     * Endpoint of the participant.
     */
    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Disconnected state of the participant represents it's WebRTC connection between client and conference
     * on signaling side.
     */
    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * CallId represents id of the call.
     */
    public String getCallId() {
        return callId;
    }

    /**
     * {@link Role}
     */
    public Role getRole() {
        return role;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
