package com.netease.nrtc.engine.rawapi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Engine parameters by key, kept in the order they were set.
 */
public class RtcParameters {
    /**
     * Keys the running call picks up: they act at once or when sending next starts. The others
     * (server recording, multi mode and role, live mode and pip mode, audio effects, default
     * rotation, monster mode, os category, high-quality audio, live recording) go to the server or
     * the devices at join, and read-only keys cannot be set at all.
     */
    private static final Set<String> RUNTIME_KEYS = new HashSet<>(Arrays.asList(
            "key_video_encoder_mode", "key_video_decoder_mode", "key_video_quality",
            "key_video_crop_before_send", "key_video_rotate_before_rending", "key_video_default_front_camera",
            "key_video_mute_local_stream", "key_video_fps_reported", "key_video_max_bitrate",
            "key_video_frame_rate", "key_video_preview_display", "key_video_frame_filter",
            "key_audio_call_proximity", "key_audio_mute_local_stream", "key_audio_frame_filter",
            "key_audio_report_speaker", "key_audio_mixing_stream_volume", "key_audio_dtx_enable",
            "key_device_rotation_fixed_offset", "key_session_live_url"));

    /**
     * A LinkedHashMap keeps keys() in the order keys were first set. Setting a key again replaces
     * its value but keeps its place.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> keys() {
        return values.keySet();
    }

    /**
     * A null value is stored as given. getObject then returns null, just as for a key never set,
     * but keys() still lists the key.
     */
    public void setObject(String key, Object value) {
        values.put(key, value);
    }

    public Object getObject(String key) {
        return values.get(key);
    }

    /** Whether key may be set while a call runs. */
    public static boolean supportRuntime(String key) {
        // A null key gives false, since the set holds no null.
        return RUNTIME_KEYS.contains(key);
    }
}
