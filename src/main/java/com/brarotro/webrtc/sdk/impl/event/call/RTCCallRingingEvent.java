/*
 * Lombok event with one final string-to-string map, which is passed to the generated one-argument
 * constructor.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCCallRingingEvent {
    private final Map<String, String> customData;
}
