/*
 * JSON body for saving a push registration: the device token, an optional push config id, and
 * fixed device and SDK fields read when the object is built. Gson omits null fields by default, so
 * the one-argument constructor leaves out pushConfigId.
 */
package com.brarotro.webrtc.sdk.impl.push;

import android.os.Build;

public class SavePushRegistrationRequest {

    private final String deviceToken;
    private final String deviceType = "ANDROID";
    private final String deviceManufacturer = Build.MANUFACTURER;
    private final String deviceModel = Build.MODEL;
    private final String pushConfigId;
    private final String sdkVersion = "2.5.28";

    public SavePushRegistrationRequest(final String deviceToken) {
        this(deviceToken, null);
    }

    public SavePushRegistrationRequest(final String deviceToken, String pushConfigId) {
        this.deviceToken = deviceToken;
        this.pushConfigId = pushConfigId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getPushConfigId() {
        return pushConfigId;
    }
}
