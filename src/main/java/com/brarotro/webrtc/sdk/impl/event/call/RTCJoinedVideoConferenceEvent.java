/*
 * Lombok data class with no fields; its type alone carries meaning.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCJoinedVideoConferenceEvent {
}
