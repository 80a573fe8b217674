/*
 * Lombok data class with no fields, so every instance compares equal and only its type carries
 * meaning.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCCallAcceptedEvent {
}
