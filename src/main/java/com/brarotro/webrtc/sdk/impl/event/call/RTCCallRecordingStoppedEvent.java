/*
 * Lombok data class with no fields; nothing but its type sets it apart from the other events.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;

@Data
public class RTCCallRecordingStoppedEvent {
}
