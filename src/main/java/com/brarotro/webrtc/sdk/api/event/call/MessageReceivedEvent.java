package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when a message arrived in the call. */
public class MessageReceivedEvent {

    private final String message;

    public MessageReceivedEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
