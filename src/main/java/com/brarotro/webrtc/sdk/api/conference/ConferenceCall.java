/*
 * Marks conference calls as a kind of application call, adding no members of its own.
 */
package com.brarotro.webrtc.sdk.api.conference;

import com.brarotro.webrtc.sdk.api.application.ApplicationCall;

public interface ConferenceCall extends ApplicationCall {
}
