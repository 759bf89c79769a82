package com.iflytek.voiceads.device;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folder the downloaded files are saved in: the app's external download folder, or its own files
 * folder when no external storage is there.
 */
public class DownloadDirUtil {

    public static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available; the fallback is
        // under the app's internal files.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!dir.exists()) {
            // Creates missing parents as well.
            dir.mkdirs();
        }
        return dir;
    }
}
