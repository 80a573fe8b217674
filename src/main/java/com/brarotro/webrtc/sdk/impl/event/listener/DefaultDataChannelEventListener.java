/*
 * Implements the data channel listener with three empty callbacks. Delivery confirmations, direct
 * text and broadcast text are all received and dropped, and no state is kept between calls.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.datachannel.BroadcastTextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextDeliveredEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.DataChannelEventListener;

public class DefaultDataChannelEventListener implements DataChannelEventListener {

    /**
     * Does nothing; delivery confirmations are ignored.
     */
    @Override
    public void onTextDelivered(TextDeliveredEvent textDeliveredEvent) {

    }

    @Override
    public void onTextReceived(TextReceivedEvent textReceivedEvent) {

    }

    /**
     * Does nothing; broadcast text is dropped just as direct text is.
     */
    @Override
    public void onBroadcastTextReceived(BroadcastTextReceivedEvent broadcastTextReceivedEvent) {

    }
}
