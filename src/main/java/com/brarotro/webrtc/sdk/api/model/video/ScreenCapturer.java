/*
 * Stores an int result and an Intent for screen capture as a mutable pair, with no checks on
 * either.
 */
package com.brarotro.webrtc.sdk.api.model.video;

import android.content.Intent;

public class ScreenCapturer {

    private int screenCaptureIntentResult;
    private Intent screenCaptureIntentData;

    /**
     * Both values are stored as given, so a null Intent or any result code is kept and later
     * returned unchanged by the getters.
     */
    public ScreenCapturer(int screenCaptureIntentResult, Intent screenCaptureIntentData) {
        this.screenCaptureIntentResult = screenCaptureIntentResult;
        this.screenCaptureIntentData = screenCaptureIntentData;
    }

    public int getScreenCaptureIntentResult() {
        return screenCaptureIntentResult;
    }

    public void setScreenCaptureIntentResult(int screenCaptureIntentResult) {
        this.screenCaptureIntentResult = screenCaptureIntentResult;
    }

    public Intent getScreenCaptureIntentData() {
        return screenCaptureIntentData;
    }

    public void setScreenCaptureIntentData(Intent screenCaptureIntentData) {
        this.screenCaptureIntentData = screenCaptureIntentData;
    }
}
