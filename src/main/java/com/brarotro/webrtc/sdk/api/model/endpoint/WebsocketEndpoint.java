/*
 * Describes a websocket endpoint by one identifier, which serves as both its identity and its
 * display string, plus a separate configuration id.
 */
package com.brarotro.webrtc.sdk.api.model.endpoint;

public class WebsocketEndpoint extends Endpoint {

    private final String identifier;

    private final String websocketEndpointConfigId;

    public WebsocketEndpoint(String identifier, String websocketEndpointConfigId) {
        super(EndpointType.WEBSOCKET);
        this.identifier = identifier;
        this.websocketEndpointConfigId = websocketEndpointConfigId;
    }

    @Override
    public String identifier() {
        return identifier;
    }

    @Override
    public String displayIdentifier() {
        // The display value has no field of its own, so both identifier methods return the same
        // string.
        return identifier;
    }

    public String getWebsocketEndpointConfigId() {
        return websocketEndpointConfigId;
    }
}
