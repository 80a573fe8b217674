package com.brarotro.webrtc.sdk.api.model.endpoint;

/** Type of an endpoint. */
public enum EndpointType {
    PHONE, SIP, VIBER, WEBRTC, WEBSOCKET, WHATSAPP
}
