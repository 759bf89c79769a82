/*
 * Tells whether a permission is granted, through checkCallingOrSelfPermission, which also counts a
 * permission the calling process holds.
 */
package com.iflytek.voiceads.device;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks of the ad SDK.
 */
public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
