package com.brarotro.webrtc.sdk.api.exception;

/**
 * Exception thrown when any permissions (i.e. CAMERA)
 * are not granted.
 */
public class MissingPermissionsException extends Exception {

    private final String permission;

    /**
     * Extends Exception directly, so IllegalStatusException handlers do not catch it.
     */
    public MissingPermissionsException(String permission) {
        // For example, "CAMERA" gives "Missing permission: CAMERA"; a null permission gives
        // "Missing permission: null".
        super(String.format("Missing permission: %s", permission));
        this.permission = permission;
    }

    /**
     * @return missing permission
     */
    public String getPermission() {
        return permission;
    }
}
