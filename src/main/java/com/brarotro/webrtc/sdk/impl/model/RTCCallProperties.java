/*
 * Holds default camera settings: the front camera and 640 by 480 video. The private constructor
 * keeps the class from being instantiated.
 */
package com.brarotro.webrtc.sdk.impl.model;

import com.brarotro.webrtc.sdk.api.options.VideoOptions;

public class RTCCallProperties {

    public static final VideoOptions.CameraOrientation DEFAULT_VIDEO_CAMERA_ORIENTATION = VideoOptions.CameraOrientation.FRONT;
    public static final int DEFAULT_CAMERA_VIDEO_WIDTH = 640;
    public static final int DEFAULT_CAMERA_VIDEO_HEIGHT = 480;

    private RTCCallProperties(){
    }
}
