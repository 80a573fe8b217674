package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.options.RecordingType;

/**
 * Event received when the local participant joined a dialog.
 */
public class DialogJoinedEvent {

    /**
     * All three fields are final and set only by the constructor, so a built event never changes
     * which values it holds.
     */
    private final String id;
    private final Participant remote;
    private final RecordingType recordingType;

    /**
     * Constructs the DialogJoinedEvent given the call ID, remote participant information and call recordingType.
     *
     * @param id            the call ID
     * @param remote        the remote participant
     * @param recordingType the recording type
     */
    public DialogJoinedEvent(String id, Participant remote, RecordingType recordingType) {
        // Arguments are stored as given, with no null check, so any getter can return null if null
        // was passed in.
        this.id = id;
        this.remote = remote;
        this.recordingType = recordingType;
    }

    /**
     * Get call ID
     *
     * @return the call ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get the remote participant of the dialog.
     *
     * @return the remote participant
     */
    public Participant getRemote() {
        return remote;
    }

    /**
     * Get recording type of the dialog.
     *
     * @return the recording type
     */
    public RecordingType getRecordingType() {
        return recordingType;
    }
}
