package com.netease.nrtc.video2;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.RtcVideoCanvasConfig;
import com.netease.nrtc.video2.channel.DecoderResources;
import com.netease.nrtc.video2.channel.RemoteVideoChannel;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.quality.VideoChannel;
import com.netease.nrtc.video2.render2.SurfaceViewRender;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The remote video channels by uid (RemoteVideoChannel values), what they share, and the defaults
 * a new channel takes. Readers of channels hold the read lock, writers the write lock.
 */
public final class ChannelRegistry {
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final Map<Long, RemoteVideoChannel> channels = new HashMap<>();
    public DecoderResources sharedResource;
    public final Context context;
    public final EglBase.Context eglContext;
    public final VideoChannel videoChannel;
    // orientation in degrees
    public final AtomicInteger defaultOrientation = new AtomicInteger(0);
    // rotate before rendering
    public final AtomicBoolean defaultRotateBeforeRendering = new AtomicBoolean(false);

    public ChannelRegistry(Context context, EglBase.Context eglContext, VideoChannel videoChannel) {
        this.context = context;
        this.eglContext = eglContext;
        this.videoChannel = videoChannel;
    }

    /**
     * A canvas for a uid without a channel is kept until the channel is added; null drops it.
     */
    public void setupCanvas(long uid, SurfaceViewRender canvas, boolean mirror, int scalingType) {
        lock.writeLock().lock();
        try {
            RemoteVideoChannel channel = channels.get(uid);
            if (channel != null) {
                channel.setCanvas(canvas, mirror, scalingType);
            } else if (canvas == null) {
                sharedResource.canvases.remove(uid);
            } else {
                RtcVideoCanvasConfig config = new RtcVideoCanvasConfig();
                config.uid = uid;
                config.canvas = canvas;
                config.mirror = mirror;
                config.scalingType = scalingType;
                sharedResource.canvases.put(uid, config);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * False when uid has no channel.
     */
    public boolean takeSnapshot(long uid) {
        lock.readLock().lock();
        try {
            RemoteVideoChannel channel = channels.get(uid);
            return channel != null && channel.takeSnapshot();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isReceiving(long uid) {
        lock.readLock().lock();
        try {
            RemoteVideoChannel channel = channels.get(uid);
            return channel != null && channel.isReceiving();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isHardwareDecoding(long uid) {
        lock.readLock().lock();
        try {
            RemoteVideoChannel channel = channels.get(uid);
            return channel != null && channel.isHardwareDecoding();
        } finally {
            lock.readLock().unlock();
        }
    }
}
