package com.brarotro.webrtc.sdk.impl.model;

import lombok.Data;

/**
 * ICE server as received from the gateway; any field may be null.
 */
@Data
public class IceServer {
    private final String urls;
    private final String username;
    private final String credential;
}
