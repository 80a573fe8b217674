/*
 * Copies every value of an existing ApplicationCallOptions into a new instance and adds a second
 * map of custom data held apart from the public one.
 */
package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Internal class used for passing internal keys to custom data.
 */
public class InternalApplicationCallOptions extends ApplicationCallOptions {
    @NonNull
    private final Map<String, String> internalCustomData;

    public InternalApplicationCallOptions(@NonNull ApplicationCallOptions applicationCallOptions, @NonNull Map<String, String> internalCustomData) {
        // Reads through the getters, so the custom data map and nested option objects are shared
        // with the source rather than copied.
        super(
                applicationCallOptions.isAudio(),
                applicationCallOptions.isVideo(),
                applicationCallOptions.getAudioOptions(),
                applicationCallOptions.getVideoOptions(),
                applicationCallOptions.getCustomData(),
                applicationCallOptions.isDataChannel(),
                applicationCallOptions.getPlatform(),
                applicationCallOptions.isAutoReconnect()
        );
        this.internalCustomData = internalCustomData;
    }

    @NonNull
    public Map<String, String> getInternalCustomData() {
        return internalCustomData;
    }
}
