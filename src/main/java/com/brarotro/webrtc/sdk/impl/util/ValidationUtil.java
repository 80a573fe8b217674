package com.brarotro.webrtc.sdk.impl.util;

import com.brarotro.webrtc.sdk.api.exception.InvalidCustomDataException;

import java.util.Map;

/**
 * Custom data travels as a JSON object of strings, so a null key or value is rejected.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    public static void validateCustomData(Map<String, String> customData) throws InvalidCustomDataException {
        for (Map.Entry<String, String> entry : customData.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new InvalidCustomDataException(String.format("Invalid custom data entry: %s", entry));
            }
        }
    }
}
