package com.brarotro.webrtc.sdk.api.options;

/**
 * Immutable. Only the builder can create an instance.
 */
public class DeclineOptions {
    private final boolean declineOnAllDevices;

    private DeclineOptions(boolean declineOnAllDevices) {
        this.declineOnAllDevices = declineOnAllDevices;
    }

    /**
     * If flag is set to true when declining the call, all ringing/open devices of a user will receive declined status
     *
     * @return the flag for decline on all devices of a user
     */
    public boolean isDeclineOnAllDevices() {
        return declineOnAllDevices;
    }

    public static DeclineOptionsBuilder builder() {
        return new DeclineOptionsBuilder();
    }

    public static final class DeclineOptionsBuilder {
        /**
         * Stays false unless setDeclineOnAllDevices is called.
         */
        private boolean declineOnAllDevices;

        private DeclineOptionsBuilder() {
        }

        /**
         * Prefixed with "set", unlike the setters of the other option builders.
         */
        public DeclineOptionsBuilder setDeclineOnAllDevices(boolean declineOnAllDevices) {
            this.declineOnAllDevices = declineOnAllDevices;
            return this;
        }

        public DeclineOptions build() {
            return new DeclineOptions(declineOnAllDevices);
        }
    }
}
