package com.brarotro.webrtc.sdk.api.model.endpoint;

/**
 * Represents WhatsApp as caller endpoint.
 */
public class WhatsAppEndpoint extends Endpoint {
    private final String phoneNumber;

    /**
     * Creates WhatsApp endpoint
     *
     * @param phoneNumber phoneNumber number of caller
     */
    public WhatsAppEndpoint(String phoneNumber) {
        super(EndpointType.WHATSAPP);
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String identifier() {
        return phoneNumber;
    }

    @Override
    public String displayIdentifier() {
        // Identifier and display text are the same stored phone number, neither validated nor
        // formatted.
        return phoneNumber;
    }
}
