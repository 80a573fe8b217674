/*
 * Default camera and capture settings: front camera, 640x480 at 30 fps. The private constructor
 * stops any instance from being made.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.options.VideoOptions;

public class RTCCallProperties {

    public static final VideoOptions.CameraOrientation DEFAULT_VIDEO_CAMERA_ORIENTATION = VideoOptions.CameraOrientation.FRONT;
    public static final int DEFAULT_VIDEO_WIDTH = 640;
    public static final int DEFAULT_VIDEO_HEIGHT = 480;
    public static final int DEFAULT_VIDEO_FRAMERATE = 30;

    private RTCCallProperties() {
    }
}
