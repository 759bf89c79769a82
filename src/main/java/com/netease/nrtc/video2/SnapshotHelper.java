package com.netease.nrtc.video2;

import android.content.Context;
import android.graphics.Bitmap;

import com.netease.nrtc.base.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a frame it is handed to a JPEG file in the app's files dir and reports the result.
 */
public class SnapshotHelper {
    private static final String TAG = "SnapshotHelper_J";

    public interface Callback {
        void onTakeSnapshotResult(long peer, boolean success, String file);
    }

    private final Context context;
    private final long id;
    private final Callback callback;

    public SnapshotHelper(Context context, long id, Callback callback) {
        this.context = context;
        this.id = id;
        this.callback = callback;
    }

    /**
     * nv21 is an NV21 frame of width x height, or null when there is no frame (a failure).
     */
    public void takeSnapshot(byte[] nv21, int width, int height) {
        boolean success = false;
        // The name holds the id and the millisecond time, so only two snapshots of one id taken in
        // the same millisecond would write the same file.
        File file = new File(context.getFilesDir(), "snapshot_" + id + "_" + System.currentTimeMillis() + ".jpg");
        if (nv21 != null) {
            Bitmap bitmap = Bitmap.createBitmap(toArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Trace.error(TAG, "snapshot write error: " + e);
            }
            // The pixels are freed whether or not the write succeeded.
            bitmap.recycle();
        }
        // The callback runs on every call; the path is null when there was no frame or the write
        // failed.
        callback.onTakeSnapshotResult(id, success, success ? file.getAbsolutePath() : null);
    }

    /** BT.601 video-range YUV to ARGB; V leads U in NV21's interleaved chroma plane. */
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // The chroma plane starts after the width*height luma bytes, and each chroma row
            // serves two luma rows. For example, at width 4 and height 4, rows 2 and 3 both read
            // from offset 16 + 4 = 20.
            int uv = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = 1192 * Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                // Each pair of pixels shares one V,U pair. For example, i = 5 reads the pair at
                // offset 4.
                int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
                int r = clamp(y + 1634 * v);
                int g = clamp(y - 833 * v - 400 * u);
                int b = clamp(y + 2066 * u);
                // The channels carry 10 fraction bits over 8. The shifts move bits 10-17 into red
                // (16-23), green (8-15) and blue (0-7).
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, the top of 8 integer bits with 10 fraction bits.
        return Math.min(Math.max(value, 0), 262143);
    }
}
