/*
 * Enum holding fixed string properties; its single constant maps to the configuration id value
 * that getValue returns.
 */
package com.brarotro.webrtc.sdk.api.model;

/** Fixed application property values. */
public enum ApplicationProperties {
    WEBRTC_CALLS_CONFIGURATION_ID("WEBRTC");

    private final String value;

    ApplicationProperties(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
