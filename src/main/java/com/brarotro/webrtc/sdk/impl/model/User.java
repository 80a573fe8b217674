package com.brarotro.webrtc.sdk.impl.model;

import lombok.Data;

/**
 * A user identity with an optional display name.
 */
@Data
public class User {
    private final String identity;
    private final String displayName;
}
