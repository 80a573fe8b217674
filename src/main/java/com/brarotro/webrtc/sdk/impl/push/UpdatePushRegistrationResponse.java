package com.brarotro.webrtc.sdk.impl.push;

/**
 * Response body of the update call; only the HTTP status is read.
 */
public class UpdatePushRegistrationResponse {
}
