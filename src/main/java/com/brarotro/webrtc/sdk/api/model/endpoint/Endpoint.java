package com.brarotro.webrtc.sdk.api.model.endpoint;

public abstract class Endpoint {
    private final EndpointType type;

    /**
     * Each subclass fixes its own type here. The identifier and display text may differ, as in
     * WebrtcEndpoint.
     */
    protected Endpoint(EndpointType type) {
        this.type = type;
    }

    /**
     * @return identification identifier
     */
    public abstract String identifier();

    /**
     * @return string to display as user Interface identifier
     */
    public abstract String displayIdentifier();

    public EndpointType getType() {
        return type;
    }
}
