/*
 * Puts a TextureView into the CameraView at construction. It runs the surface callback again when
 * the texture becomes available and whenever its size changes.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

/**
 * Preview drawn into a TextureView.
 */
public class TexturePreview extends PreviewImpl {

    private final TextureView textureView;

    public TexturePreview(Context context, CameraView parent) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        attach(parent, textureView);
    }

    /**
     * TextureView returns null here until the texture is available, so callers check isReady
     * first.
     */
    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    boolean isReady() {
        // Readiness comes straight from TextureView.isAvailable, so no flag is kept, unlike in
        // SurfacePreview.
        return textureView.isAvailable();
    }
}
