package com.netease.nrtc.video2.param;

/**
 * Reads configured video params: "key=value" pairs separated by ';' or ','.
 */
public final class VideoConfigParser {
    /** The "level" entry, or 4 when it is missing or not a number. */
    public static int parseLevel(String params) {
        // params must not be null. Pairs without '=' are skipped, and only the first "level" key
        // counts.
        for (String pair : params.split("[;,]")) {
            String[] entry = pair.split("=", 2);
            if (entry.length == 2 && "level".equals(entry[0].trim())) {
                try {
                    return Integer.parseInt(entry[1].trim());
                } catch (NumberFormatException e) {
                    // A non-numeric level ends the search, so a later "level" entry is never read.
                    break;
                }
            }
        }
        return 4;
    }
}
