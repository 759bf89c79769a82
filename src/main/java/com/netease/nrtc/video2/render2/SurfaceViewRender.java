package com.netease.nrtc.video2.render2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.netease.nrtc.video2.gl.EglBase;

/**
 * The view an app places to show one user's video. It is attached to one uid at a time; frames
 * reach it through its VideoRenderer and it reports the first frame and each resolution change.
 */
public class SurfaceViewRender extends SurfaceView {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    private boolean attached;
    private long attachedId;
    private RendererEvents events;
    private ScalingType scalingType = ScalingType.SCALE_ASPECT_BALANCED;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRender(Context context) {
        super(context);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized boolean attached() {
        return attached;
    }

    public synchronized long attachedId() {
        return attachedId;
    }

    /**
     * Binds the view to id; fails when it is already bound.
     */
    public synchronized boolean tryAttachId(long id) {
        // The binding stays until release, so a second caller gets false and cannot take over the
        // view.
        if (attached) {
            return false;
        }
        attached = true;
        attachedId = id;
        return true;
    }

    public synchronized void init(EglBase.Context eglContext, RendererEvents events) {
        this.events = events;
        // After init the next frame counts as the first. With the sizes at 0, any real frame also
        // reports a resolution change.
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    public synchronized void setMirror(boolean mirror) {
        // A mirror is a horizontal flip of the whole view, with X scale -1.
        setScaleX(mirror ? -1f : 1f);
    }

    public synchronized void setScalingType(ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Fit shrinks the view to the frame's aspect ratio inside the space given; fill and balanced
     * take the whole space.
     */
    @Override
    protected synchronized void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(0, widthSpec);
        int height = getDefaultSize(0, heightSpec);
        // Fit applies only once a frame size is known and the view has space; otherwise the given
        // space is used unchanged.
        if (scalingType == ScalingType.SCALE_ASPECT_FIT && frameWidth > 0 && frameHeight > 0 && width > 0 && height > 0) {
            // A rotation of 90 or 270 (or -90) swaps the frame's width and height on screen.
            boolean turned = frameRotation % 180 != 0;
            float aspect = turned ? (float) frameHeight / frameWidth : (float) frameWidth / frameHeight;
            // Example: space 1080x1920 and an unrotated 640x480 frame give aspect 1.333. 1080 is
            // not above 2560, so the height becomes 810 and the view is 1080x810.
            if (width > height * aspect) {
                width = Math.round(height * aspect);
            } else {
                height = Math.round(width / aspect);
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Frees the view for another user.
     */
    public synchronized void release() {
        // After release, renderFrame reports nothing. The frame state is kept until the next init.
        attached = false;
        attachedId = 0L;
        events = null;
    }

    /**
     * Called by the renderer for each frame drawn on this view.
     */
    public void renderFrame(int width, int height, int rotation) {
        RendererEvents target;
        boolean first;
        boolean changed;
        // State is read and updated under the lock, but listeners are called outside it, so they
        // never run while holding the view's lock.
        synchronized (this) {
            target = events;
            first = !firstFrameRendered;
            changed = width != frameWidth || height != frameHeight || rotation != frameRotation;
            firstFrameRendered = true;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        // Frames before init or after release still update the frame state.
        if (target == null) {
            return;
        }
        if (first) {
            target.onFirstFrameRendered();
        }
        if (changed) {
            // requestLayout is posted to the view's thread because renderFrame may be called from
            // another thread. The new size changes the fit measurement.
            post(this::requestLayout);
            target.onFrameResolutionChanged(width, height, rotation);
        }
    }
}
