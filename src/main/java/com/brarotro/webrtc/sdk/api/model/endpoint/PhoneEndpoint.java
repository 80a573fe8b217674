package com.brarotro.webrtc.sdk.api.model.endpoint;

/**
 * Represents phone as caller endpoint.
 */
public class PhoneEndpoint extends Endpoint {
    private final String phoneNumber;

    /**
     * Creates phone endpoint
     *
     * @param phoneNumber phoneNumber number of caller
     */
    public PhoneEndpoint(String phoneNumber) {
        super(EndpointType.PHONE);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String identifier() {
        return phoneNumber;
    }

    @Override
    public String displayIdentifier() {
        // Display text and identifier are the same raw number; no formatting or validation is
        // applied here.
        return phoneNumber;
    }
}
