/*
 * Drives android.hardware.Camera behind the CameraViewImpl interface. open() picks the first
 * camera of the wanted facing, pushes every setting through applyParameters() and starts the
 * preview once the surface is ready. The size-limit, ratio, focus and flash setters only store the
 * value while no camera is held; with a camera they reapply the whole parameter set. Preview
 * frames, pictures, focus locks and errors leave through listener fields of the base class. Zoom
 * and tap-to-focus edit the same kept Camera.Parameters object.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Camera back end on android.hardware.Camera. CameraView starts no camera: building this object opens the
 * camera (an open failure sets the error flag); stop() releases it. The device has one camera user at a
 * time, so opening releases the camera still held by an earlier instance.
 */
@SuppressWarnings("deprecation")
public class Camera1Impl extends CameraViewImpl {

    /**
     * applyParameters() indexes this array with the flash value, so entry i is the mode used for
     * flash value i.
     */
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_RED_EYE};

    /**
     * Shared by all instances: the one currently holding the device camera, or null. open() stops
     * it before opening, and stop() clears it only when it is this instance.
     */
    private static Camera1Impl owner;

    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * Filled by Camera.getCameraInfo during the search in open(). It describes the last camera
     * examined, which is the chosen one when a match is found.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean cameraError;
    private int facing = CameraView.FACING_BACK;
    private int flash = CameraView.FLASH_AUTO;
    private boolean autoFocus = true;
    private AspectRatio aspectRatio = AspectRatios.DEFAULT;
    private int maximumWidth;
    private int maximumPreviewWidth;
    private Size previewSize;
    private Size pictureSize;
    /**
     * Pinch pixels per zoom step; with 80, a 240-pixel spread raises the zoom by 3.
     */
    private int pixelsPerOneZoomLevel = 80;
    /**
     * Zero means no pinch is in progress; handleZoomEvent records the start here and onPinchEnd
     * resets it.
     */
    private float pinchStartDistance;
    private int pinchStartZoom;

    public Camera1Impl(PreviewImpl preview, Context context) {
        super(preview);
        // The surface may become ready after the camera opens, so the callback retries
        // startPreview(), which returns early until the surface exists.
        preview.setSurfaceCallback(new Runnable() {
            @Override
            public void run() {
                startPreview();
            }
        });
        open();
    }

    private void open() {
        int cameraId = -1;
        // Takes the first id whose facing matches. With none, the error flag is set and a camera
        // held by another instance is left alone.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == (facing == CameraView.FACING_FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            cameraError = true;
            return;
        }
        // Releases the other instance's camera only after a matching camera has been found.
        if (owner != null && owner != this) {
            owner.stop();
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.printError("Camera.open(" + cameraId + ") " + e.getMessage());
            cameraError = true;
            return;
        }
        owner = this;
        cameraError = false;
        // The parameters are read once and kept; every later change edits this copy and sends it
        // back with setParameters, so all settings travel together.
        parameters = camera.getParameters();
        // Picks up the current display orientation before applyParameters() passes it to
        // setDisplayOrientation.
        if (displayOrientationListener != null) {
            displayOrientation = displayOrientationListener.getDisplayOrientation();
        }
        applyParameters();
        // Every NV21 preview frame goes to the frame listener with the chosen preview size and
        // orientation. Frames arriving while no preview size is chosen are dropped.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (frameBytesListener != null && previewSize != null) {
                    frameBytesListener.onFrameBytes(data, previewSize.getWidth(), previewSize.getHeight(),
                            getDisplayOrientation());
                }
            }
        });
        startPreview();
    }

    private void applyParameters() {
        // Sizes are chosen again on every call, so a new ratio or width limit takes effect at
        // once.
        previewSize = chooseSize(parameters.getSupportedPreviewSizes(), maximumPreviewWidth);
        pictureSize = chooseSize(parameters.getSupportedPictureSizes(), maximumWidth);
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        }
        // NV21 fixes the byte layout that frame listeners receive, and JPEG makes the takePicture
        // data decodable by BitmapFactory.
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPictureFormat(ImageFormat.JPEG);
        // Uses continuous-picture focus when auto focus is on. setFocusMode falls back to
        // FOCUS_MODE_AUTO, and keeps the current mode when neither is supported.
        setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED);
        List<String> flashModes = parameters.getSupportedFlashModes();
        // An unsupported flash mode is skipped and the previous one stays; getSupportedFlashModes
        // returns null on cameras without a flash.
        if (flashModes != null && flashModes.contains(FLASH_MODES[flash])) {
            parameters.setFlashMode(FLASH_MODES[flash]);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(getDisplayOrientation());
    }

    private void setFocusMode(String mode) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFocusMode(mode);
        } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /** The largest size of the aspect ratio within the width limit (0 = none), else the largest within it. */
    private Size chooseSize(List<Camera.Size> sizes, int maxWidth) {
        Size best = null;
        Size bestAnyRatio = null;
        for (Camera.Size s : sizes) {
            Size size = new Size(s.width, s.height);
            // A width above the limit is skipped for both candidates, so the method returns null
            // when every size is too wide.
            if (maxWidth > 0 && s.width > maxWidth) {
                continue;
            }
            // A ratio match wins over width. With 4:3 and limit 1920, the sizes 1920x1080 and
            // 1600x1200 give 1600x1200; the widest size of any ratio is only the fallback.
            if (aspectRatio.matches(size) && (best == null || s.width > best.getWidth())) {
                best = size;
            }
            if (bestAnyRatio == null || s.width > bestAnyRatio.getWidth()) {
                bestAnyRatio = size;
            }
        }
        return best != null ? best : bestAnyRatio;
    }

    private void startPreview() {
        // Called from open(), from the surface callback and after each picture; does nothing until
        // both the camera and the surface exist.
        if (camera == null || !preview.isReady()) {
            return;
        }
        try {
            // Stopping first lets the preview target be swapped while a preview is running, e.g.
            // when the surface is recreated.
            camera.stopPreview();
            if (preview instanceof SurfacePreview) {
                camera.setPreviewDisplay(((SurfacePreview) preview).getSurfaceHolder());
            } else {
                camera.setPreviewTexture(((TexturePreview) preview).getSurfaceTexture());
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // The failure is logged and passed to errorListener, and the camera stays open.
            Logger.printError("startPreview " + e.getMessage());
            if (errorListener != null) {
                errorListener.onCameraError(e, "预览失败");
            }
        }
    }

    @Override
    public boolean hasCameraError() {
        return cameraError;
    }

    @Override
    public boolean isCameraOpened() {
        return camera != null;
    }

    @Override
    public void stop() {
        if (camera != null) {
            // The preview callback is cleared before release so no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Clears the shared link only when this instance holds it, so stopping an old instance
        // never drops the newer owner.
        if (owner == this) {
            owner = null;
        }
    }

    @Override
    public void takePicture() {
        if (camera == null) {
            return;
        }
        // Counter-rotation for the picture, fixed before the asynchronous callback: orientation 90
        // gives 270, and 0 gives 0 because % 360 turns 360 into 0.
        final int degree = (360 - getDisplayOrientation()) % 360;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // The camera stops its preview after taking a picture, so the preview is restarted
                // before the listeners run.
                startPreview();
                if (pictureBytesAvailableListener != null) {
                    pictureBytesAvailableListener.onPictureBytesAvailable(data, degree);
                }
                if (pictureTakenListener != null) {
                    // The bitmap is decoded only when a picture listener exists, and null data
                    // gives a null bitmap.
                    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    pictureTakenListener.onPictureTaken(bitmap, degree);
                }
            }
        });
    }

    @Override
    public void setMaximumWidth(int maximumWidth) {
        // An unchanged value returns early and skips a full setParameters round; 0 means no limit,
        // as chooseSize reads it.
        if (this.maximumWidth == maximumWidth) {
            return;
        }
        this.maximumWidth = maximumWidth;
        if (camera != null) {
            applyParameters();
        }
    }

    @Override
    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        if (this.maximumPreviewWidth == maximumPreviewWidth) {
            return;
        }
        this.maximumPreviewWidth = maximumPreviewWidth;
        if (camera != null) {
            applyParameters();
        }
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio, boolean animate) {
        // Returns true only when the ratio changes; null leaves the current one in place.
        if (ratio == null || ratio.equals(aspectRatio)) {
            return false;
        }
        aspectRatio = ratio;
        if (camera != null) {
            applyParameters();
        }
        return true;
    }

    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        // Empty until the first successful open; afterwards the kept parameters answer, even after
        // stop().
        if (parameters == null) {
            return Collections.emptySet();
        }
        Set<AspectRatio> ratios = new HashSet<AspectRatio>();
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            // Each size is reduced, so 1920x1080 and 1280x720 add a single 16:9 entry to the set.
            ratios.add(AspectRatio.of(s.width, s.height));
        }
        return ratios;
    }

    @Override
    public boolean getAutoFocus() {
        return autoFocus;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        if (this.autoFocus == autoFocus) {
            return;
        }
        this.autoFocus = autoFocus;
        if (camera != null) {
            applyParameters();
        }
    }

    @Override
    public int getFacing() {
        return facing;
    }

    /** Reopens the camera on the other side; when there is none the old camera stays and the listener hears of it. */
    @Override
    public void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        // The old facing is kept so a failed switch can restore it.
        int oldFacing = this.facing;
        this.facing = facing;
        // Without an open camera only the field changes, and the next open() uses it.
        if (camera == null) {
            return;
        }
        stop();
        open();
        // open() found no camera on the new side or could not open it, so the old side is reopened
        // and the listener is told.
        if (camera == null) {
            this.facing = oldFacing;
            open();
            if (turnCameraFailListener != null) {
                turnCameraFailListener.onTurnCameraFail(new Exception("no camera facing " + facing));
            }
        }
    }

    @Override
    public int getFlash() {
        return flash;
    }

    @Override
    public void setFlash(int flash) {
        if (this.flash == flash) {
            return;
        }
        this.flash = flash;
        if (camera != null) {
            applyParameters();
        }
    }

    @Override
    public int getSensorOrientation() {
        // Orientation of the camera last examined in open(); 0 before any search.
        return cameraInfo.orientation;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        if (camera != null) {
            camera.setDisplayOrientation(getDisplayOrientation());
        }
    }

    @Override
    public Size getPictureSize() {
        return pictureSize;
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    /** Two fingers moving apart zoom in by one level per pixelsPerOneZoomLevel pixels. */
    @Override
    public void handleZoomEvent(MotionEvent event) {
        // Reads two pointers; zoom support comes from the kept parameters.
        if (camera == null || !parameters.isZoomSupported()) {
            return;
        }
        float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        // The first event of a pinch only records the start distance and zoom.
        if (pinchStartDistance == 0) {
            pinchStartDistance = distance;
            pinchStartZoom = parameters.getZoom();
            return;
        }
        // Example: start zoom 2 and fingers 160 px farther apart at 80 px per level give 2 + 2 =
        // 4; closing the fingers lowers the zoom the same way.
        setZoomLevel(pinchStartZoom + (distance - pinchStartDistance) / pixelsPerOneZoomLevel);
    }

    @Override
    public void onPinchEnd() {
        pinchStartDistance = 0;
    }

    @Override
    public void setPixelsPerOneZoomLevel(int pixels) {
        // Zero or negative values are ignored, which keeps the division in handleZoomEvent away
        // from zero.
        if (pixels > 0) {
            pixelsPerOneZoomLevel = pixels;
        }
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        if (camera == null || !parameters.isZoomSupported()) {
            return;
        }
        // Rounds to the nearest step and clamps to 0..getMaxZoom(), so an overshooting pinch stops
        // at the ends.
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), Math.round(zoomLevel))));
        camera.setParameters(parameters);
    }

    /** Focuses on the area around the touched point, then tells the focus-locked listener. */
    @Override
    public void focusAtPoint(Point point) {
        if (camera == null) {
            return;
        }
        View view = preview.getView();
        if (parameters.getMaxNumFocusAreas() > 0 && view.getWidth() > 0 && view.getHeight() > 0) {
            // Maps view pixels to the camera's -1000..1000 focus coordinates; in a 1080-wide view,
            // x = 540 becomes 0, the centre.
            int x = point.x * 2000 / view.getWidth() - 1000;
            int y = point.y * 2000 / view.getHeight() - 1000;
            // A 200-unit square around the point, clipped at the edges; the weight of 1000 is the
            // highest the API takes.
            Rect area = new Rect(Math.max(-1000, x - 100), Math.max(-1000, y - 100),
                    Math.min(1000, x + 100), Math.min(1000, y + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            // Focus areas act in auto mode, so continuous focus is left until applyParameters()
            // runs again.
            setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
        }
        // Any running focus cycle is cancelled first; the listener hears only of a successful
        // lock, never of a failure.
        camera.cancelAutoFocus();
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera cam) {
                if (success && focusLockedListener != null) {
                    focusLockedListener.onFocusLocked();
                }
            }
        });
    }
}
