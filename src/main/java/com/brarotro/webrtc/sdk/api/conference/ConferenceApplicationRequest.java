/*
 * Builds a call request for a named conference: the constructor passes the token, context and
 * listener to the parent request with a fixed application type string, and keeps the conference
 * name for reading through its getter.
 */
package com.brarotro.webrtc.sdk.api.conference;

import android.content.Context;

import com.brarotro.webrtc.sdk.api.application.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.event.ApplicationCallEventListener;

public class ConferenceApplicationRequest extends CallApplicationRequest {

    private final String conferenceName;

    public ConferenceApplicationRequest(String applicationToken,
                                        Context applicationContext,
                                        ApplicationCallEventListener applicationCallEventListener,
                                        String conferenceName) {
        // The third argument is a literal, so every conference request carries the same
        // application type whatever the caller passes.
        super(applicationToken, applicationContext, "conferencing", applicationCallEventListener);
        this.conferenceName = conferenceName;
    }

    public String getConferenceName() {
        return conferenceName;
    }
}
