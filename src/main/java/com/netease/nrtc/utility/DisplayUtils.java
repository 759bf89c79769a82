package com.netease.nrtc.utility;

import android.content.Context;
import android.view.WindowManager;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

public final class DisplayUtils {
    /** The default display's rotation in degrees. */
    public static int getRotation(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return RotationUtils.toDegrees(manager.getDefaultDisplay().getRotation());
    }

    /** 0 fit, 1 fill, anything else balanced. */
    public static SurfaceViewRender.ScalingType toScalingType(int type) {
        switch (type) {
            case 0:
                return SurfaceViewRender.ScalingType.SCALE_ASPECT_FIT;
            case 1:
                return SurfaceViewRender.ScalingType.SCALE_ASPECT_FILL;
            default:
                return SurfaceViewRender.ScalingType.SCALE_ASPECT_BALANCED;
        }
    }
}
