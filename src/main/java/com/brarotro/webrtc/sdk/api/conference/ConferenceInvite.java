/*
 * Declares an incoming conference invitation that exposes its caller, id and recording options,
 * and is settled either by accept, which returns the resulting Conference bound to the given
 * listener, or by decline.
 */
package com.brarotro.webrtc.sdk.api.conference;

import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.conference.options.ConferenceOptions;
import com.brarotro.webrtc.sdk.api.event.ConferenceEventListener;
import com.brarotro.webrtc.sdk.api.event.ConferenceInviteEventListener;

public interface ConferenceInvite {

    void setEventListener(ConferenceInviteEventListener eventListener);

    ConferenceUser caller();
    String id();
    RecordingOptions recordingOptions();

    Conference accept(ConferenceEventListener eventListener);
    Conference accept(ConferenceEventListener eventListener, ConferenceOptions options);
    void decline();
}
