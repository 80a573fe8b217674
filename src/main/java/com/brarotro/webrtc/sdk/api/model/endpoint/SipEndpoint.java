package com.brarotro.webrtc.sdk.api.model.endpoint;

/**
 * Represents sip as caller endpoint.
 */
public class SipEndpoint extends Endpoint {
    private final String username;

    /**
     * Creates caller endpoint
     *
     * @param username A username which will be displayed for the end user.
     */
    public SipEndpoint(String username) {
        super(EndpointType.SIP);
        this.username = username;
    }

    @Override
    public String identifier() {
        return username;
    }

    @Override
    public String displayIdentifier() {
        // The username serves as both identifier and display text and is stored without any check.
        return username;
    }
}
