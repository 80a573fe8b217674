package com.brarotro.webrtc.sdk.api.options;

/**
 * Machine detection is an optionally provided call property, which will detect if the call was answered either by a human or a machine.
 */
public class MachineDetectionOptions {

    /**
     * Disabled by default. The detection time still holds its default of 3.7 seconds while
     * disabled.
     */
    private final boolean enabled;
    private final double detectionTime;

    private MachineDetectionOptions(boolean enabled, double detectionTime) {
        this.enabled = enabled;
        this.detectionTime = detectionTime;
    }

    /**
     * Enable or disable machine detection option on call.
     *
     * @return machine detection state (enabled/disabled)
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Amount of time (in seconds) that the webRTC endpoint will wait for detection of the answering machine.
     * Default value = 3.7
     *
     * @return detection time(in seconds) for call
     */
    public double getDetectionTime() {
        return detectionTime;
    }

    /**
     * Machine detection builder.
     *
     * @return {@link MachineDetectionOptions}
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean enabled;
        /**
         * In seconds. The default is 3.7.
         */
        private double detectionTime = 3.7;

        private Builder() {
        }

        /**
         * Enable or disable machine detection.
         *
         * @param enabled flag for machine detection control
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Push timeout value of machine detection for a call.
         * Default value = 3.7
         *
         * @param detectionTime detection time in seconds
         */
        public Builder detectionTime(double detectionTime) {
            // Stored as given, with no range check, so zero or a negative value passes through
            // unchanged.
            this.detectionTime = detectionTime;
            return this;
        }

        public MachineDetectionOptions build() {
            return new MachineDetectionOptions(enabled, detectionTime);
        }
    }
}
