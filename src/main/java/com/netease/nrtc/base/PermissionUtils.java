package com.netease.nrtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the runtime permissions the engine's features need.
 */
public final class PermissionUtils {
    /**
     * Every entry is checked by missingPermissions; adding one here makes it required.
     */
    private static final String[] REQUIRED = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAMERA,
    };

    /** The permissions a call needs (network, microphone, audio routing, camera) not granted. */
    public static List<String> missingPermissions(Context context) {
        // An empty list means all are granted; order follows REQUIRED.
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED) {
            if (!granted(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** The wifi lock and the wake lock. */
    public static boolean hasLockPermissions(Context context) {
        return granted(context, Manifest.permission.WAKE_LOCK)
                && granted(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** Writing recordings to the app's external files dir, which needs no permission from API 19. */
    public static boolean hasStoragePermission(Context context) {
        // True from KITKAT (19) without asking; below it needs WRITE_EXTERNAL_STORAGE.
        return ApiLevel.atLeast(Build.VERSION_CODES.KITKAT)
                || granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Talking to a headset: BLUETOOTH, or BLUETOOTH_CONNECT from API 31. */
    public static boolean hasBluetoothPermission(Context context) {
        // From API 31 only BLUETOOTH_CONNECT counts; BLUETOOTH alone then returns false.
        return granted(context, ApiLevel.atLeast(Build.VERSION_CODES.S)
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH);
    }

    private static boolean granted(Context context, String permission) {
        // Checks this process's own pid and uid, not those of an IPC caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
