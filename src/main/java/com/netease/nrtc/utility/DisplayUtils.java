package com.netease.nrtc.utility;

import android.content.Context;
import android.view.WindowManager;

public final class DisplayUtils {
    /** The default display's rotation in degrees. */
    public static int getRotation(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return RotationUtils.toDegrees(manager.getDefaultDisplay().getRotation());
    }
}
