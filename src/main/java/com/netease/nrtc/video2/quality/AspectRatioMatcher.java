package com.netease.nrtc.video2.quality;

import com.netease.nrtc.base.ResolutionSpec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps keys to whole-number aspect ratios and picks the nearest one for a camera size.
 */
public final class AspectRatioMatcher {
    public static volatile HashMap resolutionMap;

    // Returns the key whose aspect ratio is nearest to width / height, or 0 if none is closer than the ratio itself.
    public static int findClosestKey(int width, int height) {
        if (resolutionMap == null) {
            initResolutionMap();
        }

        float ratioCamera = (float) width / (float) height;
        // Starting from the ratio itself means a match must differ by less than width/height; e.g.
        // 1280x720 (1.78) picks 16:9 (key 6).
        float minDiff = ratioCamera;
        int retKey = 0;
        Iterator iterator = resolutionMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            float ratio = (float) ((ResolutionSpec) entry.getValue()).width / (float) ((ResolutionSpec) entry.getValue()).height;
            if (Math.abs(ratio - ratioCamera) < minDiff) {
                minDiff = Math.abs(ratio - ratioCamera);
                retKey = (Integer) entry.getKey();
            }
        }

        return retKey;
    }

    /**
     * Synchronized with a recheck so concurrent first callers build the map once. The map is
     * published only when filled, so a reader never sees it half built.
     */
    public static synchronized void initResolutionMap() {
        if (resolutionMap == null) {
            HashMap map = new HashMap();
            map.put(1, new ResolutionSpec(1, 1));
            map.put(2, new ResolutionSpec(3, 2));
            map.put(3, new ResolutionSpec(2, 3));
            map.put(4, new ResolutionSpec(4, 3));
            map.put(5, new ResolutionSpec(3, 4));
            map.put(6, new ResolutionSpec(16, 9));
            map.put(7, new ResolutionSpec(9, 16));
            resolutionMap = map;
        }

    }
}
