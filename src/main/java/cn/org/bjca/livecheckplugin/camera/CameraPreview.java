/*
 * Wraps an android.hardware.Camera in a SurfaceView. open picks and configures a camera, and the
 * preview starts once the camera is open and the surface exists, whichever happens second. Each
 * preview frame goes through onPreviewFrame to the frame listener with the size set at open.
 * toPicture converts such a frame to an upright bitmap using that size and the sensor orientation,
 * so it fits only frames from the camera currently open. switchCamera flips the facing and
 * reopens, and open always starts by closing any camera already held.
 */
package cn.org.bjca.livecheckplugin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.bitmap.util.BitmapUtils;

import java.io.IOException;

/**
 * Shows a camera's preview (the front one first) and hands each preview frame, NV21, to the frame
 * listener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface FrameListener {
        void onFrame(byte[] nv21, int width, int height);
    }

    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int orientation;
    private int frameWidth;
    private int frameHeight;
    private FrameListener frameListener;
    /**
     * Tracks the surface's lifetime so open can start the preview at once when the surface already
     * exists.
     */
    private boolean surfaceReady;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /**
     * Opens the camera facing the current way, or the first camera when none does. False when
     * there is no camera or it cannot be opened.
     */
    public boolean open() {
        close();
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return false;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Counting down leaves id at the lowest-numbered camera facing the wanted way; when none
        // matches, id stays 0.
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        Camera.getCameraInfo(id, info);
        try {
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            Point size = BitmapUtils.findCameraPreviewSize(camera, getContext());
            parameters.setPreviewSize(size.x, size.y);
            camera.setParameters(parameters);
            // The size actually in effect is read back after setParameters, and frame and picture
            // sizes rely on it.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            frameWidth = previewSize.width;
            frameHeight = previewSize.height;
            orientation = info.orientation;
            // The screen is portrait; the front camera's picture is mirrored, so it turns the other way.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - orientation) % 360 : orientation);
            camera.setPreviewCallback(this);
            if (surfaceReady) {
                startPreview(getHolder());
            }
            return true;
        } catch (RuntimeException e) {
            close();
            return false;
        }
    }

    public boolean switchCamera() {
        facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        return open();
    }

    public void close() {
        if (camera != null) {
            // The callback is removed before release so no frame reaches the listener from a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * A frame of this camera as an upright picture.
     */
    public Bitmap toPicture(byte[] nv21) {
        // NV21 is a full Y plane followed by interleaved V,U pairs, one pair for each 2x2 block of
        // pixels.
        int[] argb = new int[frameWidth * frameHeight];
        for (int j = 0; j < frameHeight; j++) {
            // Rows j and j+1 share one chroma row: rows 0 and 1 both read the first (j >> 1 = 0).
            int uv = frameWidth * frameHeight + (j >> 1) * frameWidth;
            int u = 0;
            int v = 0;
            for (int i = 0; i < frameWidth; i++) {
                // Each channel is clamped to 0..262143 (18 bits), and the shifts keep its top 8
                // bits: r << 6 moves bits 10-17 to 16-23, g >> 2 moves them to 8-15, and b >> 10
                // to 0-7.
                int y = 1192 * Math.max(0, (nv21[j * frameWidth + i] & 0xff) - 16);
                // A new V,U pair is read at each even column, so columns 2k and 2k+1 share it.
                if ((i & 1) == 0) {
                    v = (nv21[uv++] & 0xff) - 128;
                    u = (nv21[uv++] & 0xff) - 128;
                }
                int r = Math.min(262143, Math.max(0, y + 1634 * v));
                int g = Math.min(262143, Math.max(0, y - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, y + 2066 * u));
                argb[j * frameWidth + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        // The sensor orientation saved by open turns the frame upright.
        return BitmapUtils.rotateBitmap(orientation, frame);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; surfaceCreated restarts the preview if the surface comes back.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Preview callbacks arrive on the thread that opened the camera, which is the main thread
        // when the activity opens it.
        if (frameListener != null) {
            frameListener.onFrame(data, frameWidth, frameHeight);
        }
    }
}
