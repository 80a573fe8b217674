/*
 * Request body for saving a device token; Gson serializes its fields, with the device type fixed
 * and manufacturer and model taken from Build at construction.
 */
package com.brarotro.webrtc.sdk.impl.fcm;

import android.os.Build;

public class SavePushRegistrationRequest {

    private final String deviceToken;
    private final String deviceType = "ANDROID";
    private final String deviceManufacturer = Build.MANUFACTURER;
    private final String deviceModel = Build.MODEL;

    public SavePushRegistrationRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
