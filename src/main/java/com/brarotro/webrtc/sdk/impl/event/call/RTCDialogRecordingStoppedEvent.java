/*
 * Lombok data class with no fields; its type alone carries meaning.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;

@Data
public class RTCDialogRecordingStoppedEvent {
}
