package com.brarotro.webrtc.sdk.api.model.endpoint;

/**
 * Represents caller endpoint identified by viber phone number.
 */
public class ViberEndpoint extends Endpoint {
    private final String phoneNumber;

    /**
     * Creates caller endpoint
     *
     * @param phoneNumber viber phone number use as caller id.
     */
    public ViberEndpoint(String phoneNumber) {
        super(EndpointType.VIBER);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String identifier() {
        return phoneNumber;
    }

    @Override
    public String displayIdentifier() {
        // Same value as identifier(); the phone number is stored as given, without formatting or
        // validation.
        return phoneNumber;
    }
}
