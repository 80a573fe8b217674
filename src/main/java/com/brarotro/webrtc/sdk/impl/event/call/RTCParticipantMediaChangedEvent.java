/*
 * Lombok event with final fields; the generated constructor takes endpoint, muted, deaf and blind,
 * in that order.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCParticipantMediaChangedEvent {

    private final Endpoint endpoint;

    /**
     * These flags are boxed Booleans, so unlike primitives each one may be null.
     */
    private final Boolean muted;

    private final Boolean deaf;

    private final Boolean blind;

}
