/*
 * Lombok data class with no fields, so all of its instances compare equal.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCJoinedVideoCallEvent {
}
