package com.brarotro.webrtc.sdk.api.event.datachannel;

import java.util.Date;

/** Broadcast message received on the data channel of a call. */
public class BroadcastTextReceivedEvent {

    private final String text;
    private final Date date;

    public BroadcastTextReceivedEvent(String text, Date date) {
        this.text = text;
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }
}
