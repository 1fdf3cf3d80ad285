/*
 * Base for preview views. Subclasses create their view, call attach to place it in the CameraView,
 * and call dispatchSurfaceChanged from their surface callbacks, so the registered Runnable can
 * start or adjust the camera preview.
 */
package com.evrozo.android.cameraview;

import android.view.View;
import android.view.ViewGroup;

/**
 * The view the camera draws its preview into. A new preview takes the place of the one before it at the
 * back of the CameraView, under the finder.
 */
public abstract class PreviewImpl {

    private static final String TAG = "camera_preview";

    private Runnable surfaceCallback;

    /**
     * The tag lookup keeps at most one preview child, so building a new preview removes the
     * earlier one.
     */
    protected void attach(ViewGroup parent, View view) {
        View old = parent.findViewWithTag(TAG);
        if (old != null) {
            parent.removeView(old);
        }
        view.setTag(TAG);
        // Index 0 draws the preview first, so the finder overlay and the other children stay on
        // top of it.
        parent.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Run when the surface can take a preview, and again when it changes. */
    void setSurfaceCallback(Runnable surfaceCallback) {
        this.surfaceCallback = surfaceCallback;
    }

    /**
     * Surface events that come before a callback is set are dropped, not replayed.
     */
    protected void dispatchSurfaceChanged() {
        if (surfaceCallback != null) {
            surfaceCallback.run();
        }
    }

    public abstract View getView();

    /** Whether the surface exists, so that a camera can draw into it. */
    abstract boolean isReady();

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        getView().measure(widthMeasureSpec, heightMeasureSpec);
    }
}
