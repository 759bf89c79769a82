/*
 * Joins the local video sender and the registry of remote channels around one EGL context and one
 * worker thread. The constructor creates the EGL base and gives its context to both the sender and
 * the registry. It then starts the vie2_worker thread, whose looper backs the DecoderResources
 * that addChannel passes to each new remote channel. Adding and removing channels take the
 * registry's write lock; lookups, per-channel settings and broadcasts take the read lock. Settings
 * applied to all remotes are also stored as registry defaults.
 */
package com.netease.nrtc.video2.quality;

import android.content.Context;
import android.os.HandlerThread;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.PacketSender;
import com.netease.nrtc.rec.ChannelListener;
import com.netease.nrtc.video2.ChannelRegistry;
import com.netease.nrtc.video2.channel.DecoderResources;
import com.netease.nrtc.video2.channel.RemoteVideoChannel;
import com.netease.nrtc.video2.channel.RemoteVideoChannelImpl;
import com.netease.nrtc.video2.gl.EglBase;
import com.netease.nrtc.video2.sender.AbstractVideoSender;
import com.netease.nrtc.video2.sender.VideoSender;

/**
 * Routes per-channel calls to the local capture when the id equals localUid, otherwise to
 * registry remote channels.
 */
public final class VideoEngine2 implements ChannelListener {
    public AbstractVideoSender capture = null;
    public ChannelRegistry channelManager = null;
    public EglBase eglBase = null;
    /**
     * Defaults to 0, so until it is set a channel id of 0 routes to the local sender.
     */
    public long localUid;
    // the thread the remote channels decode and render on
    public HandlerThread worker = null;

    public VideoEngine2(Context context, PacketSender mainEngine, VideoChannel videoChannel) {
        eglBase = EglBase.create();
        EglBase.Context eglContext = eglBase.getEglBaseContext();
        capture = new VideoSender(context, eglContext, mainEngine, videoChannel);
        channelManager = new ChannelRegistry(context, eglBase.getEglBaseContext(), videoChannel);
        worker = new HandlerThread("vie2_worker");
        worker.start();
        // Must be set before any addChannel, because each new channel is built with this shared
        // resource.
        channelManager.sharedResource = new DecoderResources(worker.getLooper());
        Trace.info("VideoEngine2_J", "video engine 2 create");
    }

    public final void addChannel(long channelId, int protocolVersion) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.writeLock().lock();
            // Adding an id that is already registered does nothing, so the existing channel keeps
            // its state.
            if (!registry.channels.containsKey(channelId)) {
                RemoteVideoChannel channel = new RemoteVideoChannelImpl(registry.context, registry.eglContext,
                        registry.sharedResource, registry.videoChannel, channelId, protocolVersion);
                registry.channels.put(channelId, channel);
                // New channels take the current defaults, matching channels updated by
                // setOrientation and setRotateBeforeRendering.
                channel.setDeviceOrientation(registry.defaultOrientation.get());
                channel.setRotateBeforeRendering(registry.defaultRotateBeforeRendering.get());
            }
        } finally {
            registry.lock.writeLock().unlock();
        }
    }

    public final void removeChannel(long channelId) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.writeLock().lock();
            // Removing an unknown id does nothing. A found channel is released while the write
            // lock is still held, so no reader can reach it during release.
            RemoteVideoChannel channel = registry.channels.remove(channelId);
            if (channel != null) {
                channel.release();
            }
        } finally {
            registry.lock.writeLock().unlock();
        }
    }

    public final void setChannelProtocol(long channelId, int protocolVersion) {
        // With localUid 1001, for example, setChannelProtocol(1001, v) goes to the sender, and
        // setChannelProtocol(2002, v) reaches remote channel 2002 only if it is registered.
        if (channelId == localUid) {
            capture.setProtocolVersion(protocolVersion);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = registry.channels.get(channelId);
                if (channel != null) {
                    channel.setProtocolVersion(protocolVersion);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void setChannelCodec(long channelId, int codec) {
        if (channelId == localUid) {
            capture.setFormat(codec);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = registry.channels.get(channelId);
                if (channel != null) {
                    channel.setCodec(codec);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void startChannelRendering(long channelId) {
        // Unknown remote ids are ignored here, as in the other per-channel setters.
        if (channelId == localUid) {
            capture.enableRendering(true);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = registry.channels.get(channelId);
                if (channel != null) {
                    channel.enableRendering(true);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void stopChannelRendering(long channelId) {
        if (channelId == localUid) {
            capture.enableRendering(false);
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                RemoteVideoChannel channel = registry.channels.get(channelId);
                if (channel != null) {
                    channel.enableRendering(false);
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void start() {
        // Start and stop toggle only the local sender's sending; remote channels are switched per
        // id through the receive methods.
        capture.enableSending(true);
    }

    public final void stop() {
        capture.enableSending(false);
    }

    public final void startChannelReceive(long channelId) {
        // There is no localUid branch, so only channels in the registry are affected.
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            RemoteVideoChannel channel = registry.channels.get(channelId);
            if (channel != null) {
                channel.enableReceiving(true);
            }
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    public final void stopChannelReceive(long channelId) {
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            RemoteVideoChannel channel = registry.channels.get(channelId);
            if (channel != null) {
                channel.enableReceiving(false);
            }
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    @Override
    public final void setRecTransport(long transport) {
        // Only the local sender takes the record transport.
        capture.setRecTransport(transport);
    }

    public final void setOrientation(int orientation) {
        // The sender and every current remote get the orientation, which is then kept for channels
        // added later.
        capture.setDeviceOrientation(orientation);
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            for (RemoteVideoChannel channel : registry.channels.values()) {
                channel.setDeviceOrientation(orientation);
            }
            registry.defaultOrientation.set(orientation);
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    public final void setRotateBeforeRendering(boolean rotateBeforeRendering) {
        // Applies only to remote channels and the stored default; the local sender is not touched.
        ChannelRegistry registry = channelManager;
        try {
            registry.lock.readLock().lock();
            for (RemoteVideoChannel channel : registry.channels.values()) {
                channel.setRotateBeforeRendering(rotateBeforeRendering);
            }
            registry.defaultRotateBeforeRendering.set(rotateBeforeRendering);
        } finally {
            registry.lock.readLock().unlock();
        }
    }

    public final void setCropBeforeSend(boolean cropBeforeSend) {
        // Cropping before send concerns only the local sender.
        capture.setAutoCrop(cropBeforeSend);
    }

    /**
     * true resets the local encoder (when the level for its send size changed); false resets every
     * remote decoder.
     */
    public final void resetCodec(boolean encoder) {
        if (encoder) {
            capture.resetCodecIfNeeded();
        } else {
            ChannelRegistry registry = channelManager;
            try {
                registry.lock.readLock().lock();
                for (RemoteVideoChannel channel : registry.channels.values()) {
                    channel.resetDecoder();
                }
            } finally {
                registry.lock.readLock().unlock();
            }
        }

    }

    public final void setFrameRate(int frameRate) {
        // The frame rate goes only to the local sender; remote channels are unaffected.
        capture.setFrameRate(frameRate);
    }
}
