package com.brarotro.webrtc.sdk.impl.model;

/**
 * Kind of a video stream; names match the server's stream "type" values.
 */
public enum VideoType {
    CAMERA,
    SCREENSHARE
}
