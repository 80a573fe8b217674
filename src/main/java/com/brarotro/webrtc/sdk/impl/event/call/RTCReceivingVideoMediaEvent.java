/*
 * Lombok data class with no fields and a generated no-argument constructor.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCReceivingVideoMediaEvent {
}
