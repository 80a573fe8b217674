/*
 * Fieldless event; only its type carries meaning.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;

/**
 * With no fields, Lombok makes all instances equal, sharing one hash code.
 */
@Data
public class RTCStartedTalkingEvent {
}
