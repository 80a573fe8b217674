package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;

/**
 * A listener to handle and pass the message send state to the message sender.
 */
public interface SendTextListener {

    /**
     * Called when the message has been queued up. The real result of the send operation can be retrieved on the
     * {@link DataChannelEventListener#onTextDelivered} event.
     *
     * @param id the ID of the message which was sent.
     */
    void onSendSuccess(String id);

    /**
     * Called when the message was not queued for sending. See error code for more details.
     *
     * @param errorCode the occurred error code.
     */
    void onSendFailure(ErrorCode errorCode);

}
