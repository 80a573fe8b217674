package com.brarotro.webrtc.sdk.api.event.datachannel;

import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;

import java.util.Date;

/**
 * Received message related to a data channel of a call.
 */
public class TextReceivedEvent {

    private final String text;
    private final Endpoint from;
    /**
     * Same mutable Date instance as passed in; getDate hands it out without a copy.
     */
    private final Date date;
    private final boolean direct;

    /**
     * Constructs the TextReceivedEvent given the text message, sender, date the event was received and if it came directly (true) or from the broadcast channel (false)
     *
     * @param text   the message content
     * @param from   the message sender
     * @param date   the date the message was received
     * @param direct come from the direct or broadcast
     */
    public TextReceivedEvent(String text, Endpoint from, Date date, boolean direct) {
        // Text, sender and date are stored without null checks, so each getter may return null.
        this.text = text;
        this.from = from;
        this.date = date;
        this.direct = direct;
    }

    /**
     * Get the message content.
     *
     * @return the message content
     */
    public String getText() {
        return text;
    }


    /**
     * Get message sender.
     *
     * @return call participant from which message was sent.
     */
    public Endpoint getFrom() {
        return from;
    }

    /**
     * Get the date the message was received.
     *
     * @return the message date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return come from the direct or broadcast
     */
    public boolean isDirect() {
        // The value is fixed at construction, so one event never reports both direct and
        // broadcast.
        return direct;
    }
}
