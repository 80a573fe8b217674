/*
 * Holds the recording type, if any, for each of three scopes: call, dialog and conference. A null
 * field means no RecordingType is set for that scope. The no-argument constructor leaves all three
 * null, and the setters fill them in one at a time.
 */
package com.brarotro.webrtc.sdk.api.model;

import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.options.RecordingType;

/**
 * Object holding information about recording state in the call/dialog/conference.
 */
public class RecordingState {


    /**
     * The three fields are independent, so a state may record a conference while the call and
     * dialog values stay null.
     */
    @Nullable
    private RecordingType callRecording;

    @Nullable
    private RecordingType dialogRecording;

    @Nullable
    private RecordingType conferenceRecording;

    public RecordingState() {
    }

    public RecordingState(@Nullable RecordingType callRecording, @Nullable RecordingType dialogRecording, @Nullable RecordingType conferenceRecording) {
        this.callRecording = callRecording;
        this.dialogRecording = dialogRecording;
        this.conferenceRecording = conferenceRecording;
    }

    public void setCallRecording(@Nullable RecordingType callRecording) {
        this.callRecording = callRecording;
    }

    public void setDialogRecording(@Nullable RecordingType dialogRecording) {
        this.dialogRecording = dialogRecording;
    }

    public void setConferenceRecording(@Nullable RecordingType conferenceRecording) {
        this.conferenceRecording = conferenceRecording;
    }

    @Nullable
    public RecordingType getCallRecording() {
        return callRecording;
    }

    @Nullable
    public RecordingType getDialogRecording() {
        return dialogRecording;
    }

    @Nullable
    public RecordingType getConferenceRecording() {
        return conferenceRecording;
    }
}
