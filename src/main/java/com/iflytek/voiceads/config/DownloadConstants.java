package com.iflytek.voiceads.config;

/**
 * Keys shared by the download service and the code that starts it.
 */
public class DownloadConstants {
    /**
     * Intent extra holding the URL of the file to download.
     */
    public static final String EXTRA_URL = "com.iflytek.voiceads.extra.URL";
}
