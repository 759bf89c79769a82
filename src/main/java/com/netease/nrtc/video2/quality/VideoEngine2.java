package com.netease.nrtc.video2.quality;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.RtcEngine;
import com.netease.nrtc.rec.ChannelListener;
import com.netease.nrtc.video2.ChannelRegistry;
import com.netease.nrtc.video2.channel.LocalVideoChannel;
import com.netease.nrtc.video2.channel.LocalVideoChannelImpl;
import com.netease.nrtc.video2.channel.RemoteVideoChannel;
import com.netease.nrtc.video2.channel.RemoteVideoChannelImpl;
import com.netease.nrtc.video2.gl.EglBase;

import java.util.Collection;

/**
 * Routes per-channel calls to the local capture when the id equals localChannelId, otherwise to
 * registry remote channels.
 */
public final class VideoEngine2 implements ChannelListener {
    public LocalVideoChannel capture = null;
    public ChannelRegistry channelManager = null;
    public EglBase eglBase = null;
    public long localChannelId;

    /**
     * Capture and registry share one EGL context so their GL resources are compatible.
     */
    public VideoEngine2(Context context, RtcEngine mainEngine, VideoChannel videoChannel) {
        eglBase = EglBase.create();
        EglBase.Context eglContext = eglBase.getEglBaseContext();
        capture = new LocalVideoChannelImpl(context, eglContext, mainEngine, videoChannel);
        channelManager = new ChannelRegistry(context, eglBase.getEglBaseContext(), videoChannel);
        Trace.info("VideoEngine2_J", "video engine 2 create");
    }

    public final void addChannel(long channelId, int pixels) {
        ChannelRegistry registry = channelManager;
        try {
            // Write lock because the map is changed; a duplicate id is ignored and keeps the
            // existing channel.
            registry.lock.writeLock().lock();
            if (!registry.channels.containsKey(channelId)) {
                RemoteVideoChannel channel = new RemoteVideoChannelImpl(registry.context, registry.eglContext,
                        registry.sharedResource, registry.videoChannel, channelId, pixels);
                registry.channels.put(channelId, channel);
                // New channels take the current defaults, matching channels updated by
                // setDefaultQuality and setDefaultFlip.
                channel.setDefaultQuality(registry.defaultQuality.get());
                channel.setFlip(registry.defaultFlip.get());
            }
        } finally {
            registry.lock.writeLock().unlock();
        }
    }

    public final void removeChannel(long channelId) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.writeLock().lock();
            // Release happens under the lock so no reader can fetch a channel that is being
            // released.
            RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.remove(Long.valueOf(channelId));
            if (channel != null) {
                channel.release();
            }
        } finally {
            registry.lock.writeLock().unlock();
        }
    }

    public final void setChannelQuality(long channelId, int quality) {
        if (channelId == localChannelId) {
            capture.setChannelQuality(quality);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                // Read lock only: the map is not changed, and an unknown id is silently ignored.
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.get(channelId);
                if (channel != null) {
                    channel.setChannelQuality(quality);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void setChannelBitrate(long channelId, int bitrate) {
        if (channelId == localChannelId) {
            capture.setChannelBitrate(bitrate);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.get(channelId);
                if (channel != null) {
                    channel.setChannelBitrate(bitrate);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void enableChannelSend(long channelId) {
        if (channelId == localChannelId) {
            capture.setSendEnabled(true);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.get(channelId);
                if (channel != null) {
                    channel.setSendEnabled(true);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void disableChannelSend(long channelId) {
        if (channelId == localChannelId) {
            capture.setSendEnabled(false);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.get(channelId);
                if (channel != null) {
                    channel.setSendEnabled(false);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void start() {
        capture.setRunning(true);
    }

    public final void stop() {
        capture.setRunning(false);
    }

    public final void startChannelPreview(long channelId) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.get(channelId);
            if (channel != null) {
                channel.setPreviewEnabled(true);
            }
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    public final void stopChannelPreview(long channelId) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            RemoteVideoChannel channel = (RemoteVideoChannel) registry.channels.get(channelId);
            if (channel != null) {
                channel.setPreviewEnabled(false);
            }
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    @Override
    public final void onChannelDestroyed(long channelId) {
        capture.onChannelDestroyed(channelId);
    }

    public final void setDefaultQuality(int quality) {
        capture.setDefaultQuality(quality);
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            // Existing channels are updated and the default stored under one lock, so a concurrent
            // addChannel (write lock) sees either the old state or the new.
            for (RemoteVideoChannel channel : (Collection<RemoteVideoChannel>) registry.channels.values()) {
                channel.setDefaultQuality(quality);
            }
            registry.defaultQuality.set(quality);
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    public final void setDefaultFlip(boolean flip) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            for (RemoteVideoChannel channel : (Collection<RemoteVideoChannel>) registry.channels.values()) {
                channel.setFlip(flip);
            }
            registry.defaultFlip.set(flip);
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    public final void setLocalMirror(boolean mirror) {
        capture.setMirror(mirror);
    }

    /**
     * Pausing affects only the local capture; unpausing calls pause() on every remote channel.
     */
    public final void setAllPaused(boolean paused) {
        if (paused) {
            capture.pause();
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                for (RemoteVideoChannel channel : (Collection<RemoteVideoChannel>) registry.channels.values()) {
                    channel.pause();
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void setLocalQuality(int quality) {
        capture.setLocalQuality(quality);
    }
}
