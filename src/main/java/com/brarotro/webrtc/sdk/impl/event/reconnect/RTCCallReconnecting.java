/*
 * Marker with no fields; Lombok's generated equals makes all instances equal.
 */
package com.brarotro.webrtc.sdk.impl.event.reconnect;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class RTCCallReconnecting {
}
