/*
 * Lombok event with final fields; the generated constructor takes the reason first and then the
 * custom data map.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCMachineDetectionFailedEvent {

    private final String reason;

    private final Map<String, String> customData;
}
