package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.datachannel.BroadcastTextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextDeliveredEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextReceivedEvent;

/**
 * Defines callbacks triggered when data channel events related to I/O occur.
 */
public interface DataChannelEventListener {

    /**
     * Triggered when a message delivery report is received after sending it.
     *
     * @param event structured {@link TextDeliveredEvent} event's data.
     */
    void onTextDelivered(TextDeliveredEvent event);

    /**
     * Triggered when a new message is received on the direct data channel.
     *
     * @param event structured {@link TextReceivedEvent} event's data.
     */
    void onTextReceived(TextReceivedEvent event);

    /**
     * Triggered when a new message is received on broadcast data channel and could come from the sender or any other call participant.
     *
     * @param event structured {@link BroadcastTextReceivedEvent} event's data.
     */
    void onBroadcastTextReceived(BroadcastTextReceivedEvent event);
}
