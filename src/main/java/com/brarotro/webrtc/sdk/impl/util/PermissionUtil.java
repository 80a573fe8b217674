/*
 * Checks before Bluetooth audio use that the app may connect to Bluetooth devices. The method
 * returns nothing on success and throws MissingPermissionsException naming the missing permission
 * otherwise.
 */
package com.brarotro.webrtc.sdk.impl.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission from API 31; below that nothing is checked.
     */
    public static void assertHasBluetoothPermission(Context context) throws MissingPermissionsException {
        // checkCallingOrSelfPermission passes when either the calling process or this app holds
        // the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && PackageManager.PERMISSION_GRANTED != PermissionChecker.checkCallingOrSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
            throw new MissingPermissionsException(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }
}
