package com.brarotro.webrtc.sdk.api.event.call;

import java.util.Map;

/**
 * Event received for the successful finish of Machine detection.
 */
public class MachineDetectionFinishedEvent {

    private final String detectionResult;
    /**
     * The map is stored and returned as the same instance, not copied, so changes made through any
     * reference show up in this event.
     */
    private final Map<String, Double> confidenceRating;

    /**
     * Constructs the MachineDetectionFinishedEvent given the detectionResult and confidenceRating
     *
     * @param detectionResult  the detected result
     * @param confidenceRating the confidence rating of each detection result
     */
    public MachineDetectionFinishedEvent(String detectionResult, Map<String, Double> confidenceRating) {
        // Neither argument is checked, so a null result or a null map is kept and returned as is.
        this.detectionResult = detectionResult;
        this.confidenceRating = confidenceRating;
    }

    /**
     * Get the detected result.
     *
     * @return detected result.
     */
    public String getDetectionResult() {
        return detectionResult;
    }

    /**
     * Get the confidence rating - the map containing a score for each detection result.
     *
     * @return the confidence rating of each detection result
     */
    public Map<String, Double> getConfidenceRating() {
        return confidenceRating;
    }
}
