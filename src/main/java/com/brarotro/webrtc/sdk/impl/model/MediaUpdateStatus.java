/*
 * Names four states of a media update: idle, adding or removing video, or pending.
 */
package com.brarotro.webrtc.sdk.impl.model;

public enum MediaUpdateStatus {
    IDLE,
    ADDING_VIDEO,
    REMOVING_VIDEO,
    MEDIA_PENDING
}
