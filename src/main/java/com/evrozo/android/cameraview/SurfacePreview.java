/*
 * Puts a SurfaceView into the CameraView as soon as it is built and reports readiness from the
 * holder's callbacks, running the surface callback on every size change.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Preview drawn into a SurfaceView.
 */
public class SurfacePreview extends PreviewImpl {

    private final SurfaceView surfaceView;
    private boolean ready;

    public SurfacePreview(Context context, CameraView parent) {
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Readiness is set once the surface has a size, not on creation, and each later
                // change runs the callback again.
                ready = true;
                dispatchSurfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // After destruction isReady stays false until the next surfaceChanged.
                ready = false;
            }
        });
        attach(parent, surfaceView);
    }

    SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    boolean isReady() {
        return ready;
    }
}
