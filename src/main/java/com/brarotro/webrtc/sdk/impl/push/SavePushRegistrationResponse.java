package com.brarotro.webrtc.sdk.impl.push;

/**
 * Response body of the save call; only the HTTP status is read.
 */
public class SavePushRegistrationResponse {
}
