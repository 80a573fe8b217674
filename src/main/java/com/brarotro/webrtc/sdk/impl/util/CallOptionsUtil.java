/*
 * Builds the JSON strings that go into internal custom data for recording and machine detection
 * options. Each method returns null when the options are null or when building the JSON fails, so
 * callers get either a JSON string or null.
 */
package com.brarotro.webrtc.sdk.impl.util;

import com.brarotro.webrtc.sdk.api.options.MachineDetectionOptions;
import com.brarotro.webrtc.sdk.api.options.RecordingOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call options as JSON strings for the internal custom data; null options give null.
 */
public final class CallOptionsUtil {

    private CallOptionsUtil() {
    }

    public static String getRecordingOptions(RecordingOptions recordingOptions) {
        if (recordingOptions == null) {
            return null;
        }
        try {
            // Only the recording type is written, as its enum constant name.
            return new JSONObject().put("recordingType", recordingOptions.getRecordingType().name()).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getMachineDetectionOptions(MachineDetectionOptions machineDetectionOptions) {
        if (machineDetectionOptions == null) {
            return null;
        }
        // Writes both fields, so the result always has an "enabled" flag and a "detectionTime"
        // value.
        try {
            return new JSONObject()
                    .put("enabled", machineDetectionOptions.isEnabled())
                    .put("detectionTime", machineDetectionOptions.getDetectionTime())
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
