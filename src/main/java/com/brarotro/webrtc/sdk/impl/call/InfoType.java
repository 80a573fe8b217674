/*
 * Maps type names to constants. The lookup ignores case, and any unmatched name, including null,
 * gives UNKNOWN.
 */
package com.brarotro.webrtc.sdk.impl.call;

public enum InfoType {
    REMOTE_NETWORK_QUALITY("remote_network_quality"),
    UNKNOWN("unknown");

    private final String typeName;

    InfoType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public static InfoType fromString(String typeName) {
        for (InfoType infoType : InfoType.values()) {
            if (infoType.typeName.equalsIgnoreCase(typeName)) {
                return infoType;
            }
        }
        return UNKNOWN;
    }
}
