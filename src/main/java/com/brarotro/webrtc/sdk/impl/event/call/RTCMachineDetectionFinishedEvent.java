/*
 * Lombok event with final fields; the generated constructor takes the detection result, the
 * confidence map and the custom data, in that order.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RTCMachineDetectionFinishedEvent {

    private final String detectionResult;

    private final Map<String, Double> confidenceRating;

    private final Map<String,String> customData;

}
