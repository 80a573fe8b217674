/*
 * Marker event with no fields; Lombok's generated equals makes any two instances compare equal.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class RTCUnpublishedVideoCallEvent {
}
