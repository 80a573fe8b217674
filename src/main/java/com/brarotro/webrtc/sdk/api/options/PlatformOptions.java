/*
 * Holds two optional ids as an immutable pair built through the nested Builder, with no
 * validation; ApplicationCallOptions also builds one when merging an entity id.
 */
package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.Nullable;

public class PlatformOptions {
    @Nullable
    private final String applicationId;
    @Nullable
    private final String entityId;

    /**
     * Both ids may be null and are stored as given.
     */
    private PlatformOptions(@Nullable String applicationId, @Nullable String entityId) {
        this.applicationId = applicationId;
        this.entityId = entityId;
    }

    /**
     * Optional application id used to perform request at the backend
     */
    @Nullable
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Optional entity id indicator for the caller
     */
    @Nullable
    public String getEntityId() {
        return entityId;
    }

    /**
     * @return PlatformOptions builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        @Nullable
        private String applicationId;
        @Nullable
        private String entityId;

        private Builder() {
        }

        public Builder applicationId(@Nullable String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder entityId(@Nullable String entityId) {
            this.entityId = entityId;
            return this;
        }

        /**
         * Any id left unset stays null, and each call returns a new instance, so the builder can
         * be reused.
         */
        public PlatformOptions build() {
            return new PlatformOptions(applicationId, entityId);
        }
    }
}
