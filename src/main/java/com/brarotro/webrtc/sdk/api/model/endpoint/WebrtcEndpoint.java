package com.brarotro.webrtc.sdk.api.model.endpoint;

/**
 * Represents webrtc caller endpoint.
 */
public class WebrtcEndpoint extends Endpoint {

    private final String identity;
    private final String displayName;

    /**
     * Creates caller endpoint
     *
     * @param identity    identity of caller
     * @param displayName string that should be displayed to other participants to indicate caller identity
     */
    public WebrtcEndpoint(String identity, String displayName) {
        super(EndpointType.WEBRTC);
        this.identity = identity;
        this.displayName = displayName;
    }

    /**
     * Creates caller endpoint
     *
     * @param identity identity of caller
     */
    public WebrtcEndpoint(String identity) {
        super(EndpointType.WEBRTC);
        this.identity = identity;
        // With this constructor displayIdentifier() returns null. Callers that show it need their
        // own fallback, such as identifier().
        this.displayName = null;
    }

    @Override
    public String identifier() {
        return identity;
    }

    @Override
    public String displayIdentifier() {
        // May be null. Unlike the other endpoints, it does not fall back to the identity.
        return displayName;
    }
}
