package com.brarotro.webrtc.sdk.api.call;

import com.brarotro.webrtc.sdk.api.event.listener.DataChannelEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.SendTextListener;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;

/**
 * Data channel for chat purposes
 */
public interface DataChannel {

    /**
     * Sends text message to the counterpart.
     * Can send the message only if the appropriate flag is set when creating an instance of a call (default is yes).
     * @param text data string
     * @param listener event listener
     */
    void send(String text, SendTextListener listener);


    /**
     * Sends private text message to the recipient
     * Can send the message only if the appropriate flag is set when creating an instance of a call (default is yes)
     * and if the recipient has joined the room.
     * @param text data string
     * @param recipient recipient. If left empty, the Data channel will send message to all ROOM participants.
     * @param sendTextListener event listener
     */
    void send(String text, Endpoint recipient, SendTextListener sendTextListener);

    /**
     * Sets data channel event listener.
     * @param listener event listener for data channel events
     */
    void setEventListener(DataChannelEventListener listener);

    /**
     * Gets data channel event listener.
     * @return data channel event listener
     */
    DataChannelEventListener getEventListener();
}
