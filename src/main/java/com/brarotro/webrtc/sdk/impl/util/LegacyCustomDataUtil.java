package com.brarotro.webrtc.sdk.impl.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Splits custom data of the legacy layout, where the internal keys the SDK sends with its calls
 * travel inside the client custom data. Null input gives empty maps.
 */
public final class LegacyCustomDataUtil {

    private static final Set<String> INTERNAL_KEYS = new HashSet<>(Arrays.asList(
            "to", "from", "type", "withDialog", "isVideo", "viber", "roomName", "recordingOptions", "machineDetectionOptions"));

    private LegacyCustomDataUtil() {
    }

    public static Map<String, String> extractClientCustomData(Map<String, String> customData) {
        return extract(customData, false);
    }

    public static Map<String, String> extractInternalCustomData(Map<String, String> customData) {
        return extract(customData, true);
    }

    private static Map<String, String> extract(Map<String, String> customData, boolean internal) {
        Map<String, String> result = new HashMap<>();
        if (customData != null) {
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                if (INTERNAL_KEYS.contains(entry.getKey()) == internal) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }
}
