package com.brarotro.webrtc.sdk.api.event.datachannel;

import java.util.Date;

/**
 * Delivery report of a sent text message.
 */
public class TextDeliveredEvent {

    private final String id;
    /**
     * The Date is kept as the caller's own mutable instance, and getDate returns that same object,
     * so changing it changes this event.
     */
    private final Date date;
    private final boolean delivered;

    /**
     * Constructs the TextDeliveredEvent given the ID, date of the delivery report and a deliver success flag.
     *
     * @param id        message ID
     * @param date      date
     * @param delivered indicates success or fail
     */
    public TextDeliveredEvent(String id, Date date, boolean delivered) {
        // Id and date are not checked for null.
        this.id = id;
        this.date = date;
        this.delivered = delivered;
    }

    /**
     * Get the message ID.
     *
     * @return the message ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the date of the delivery report.
     *
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * Get the delivery result. True means delivered, false means failure.
     *
     * @return the delivery result.
     */
    public boolean isDelivered() {
        return delivered;
    }

}
