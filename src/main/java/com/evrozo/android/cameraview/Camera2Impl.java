/*
 * Keeps facing, flash, focus, ratio and width limits in fields. It answers size, ratio and
 * orientation questions from the characteristics of the camera picked by chooseCamera(). Only
 * chooseCamera() uses the CameraManager, and the size getters go through streams() and largest(),
 * which a subclass reuses. The capture, zoom and focus methods have no effect, and the state
 * queries always report no open camera and no error.
 */
package com.evrozo.android.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Camera back end on camera2, as CameraView builds it before the camera starts. CameraView.start() puts a
 * Camera1Impl in its place (and starts no camera2 session), so this one only holds the chosen settings and
 * answers from the device's camera characteristics; it never opens the camera.
 */
@TargetApi(21)
public class Camera2Impl extends CameraViewImpl {

    private final CameraManager cameraManager;
    /**
     * Characteristics of the chosen camera, or null when no camera has the wanted facing or the
     * list could not be read; every reader checks for null.
     */
    private CameraCharacteristics characteristics;
    private int facing = CameraView.FACING_BACK;
    private int flash = CameraView.FLASH_AUTO;
    private boolean autoFocus = true;
    private AspectRatio aspectRatio = AspectRatios.DEFAULT;
    /**
     * Protected so Camera2Api23Impl can apply the same width limit to high-resolution sizes.
     */
    protected int maximumWidth;
    private int maximumPreviewWidth;

    public Camera2Impl(PreviewImpl preview, Context context) {
        super(preview);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        chooseCamera();
    }

    private void chooseCamera() {
        // Cleared first so a failed search leaves null rather than the previous camera's data.
        characteristics = null;
        int lensFacing = facing == CameraView.FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer f = c.get(CameraCharacteristics.LENS_FACING);
                // The first camera whose LENS_FACING matches wins; a camera reporting any other
                // facing value is never chosen.
                if (f != null && f == lensFacing) {
                    characteristics = c;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // Access errors are only logged; characteristics stays null and the size queries
            // return null.
            Logger.printError("camera2 " + e.getMessage());
        }
    }

    /** The largest output size of the format and aspect ratio within the width limit (0 = none). */
    protected Size largest(android.util.Size[] sizes, int maxWidth) {
        // Unlike chooseSize in the camera1 back end, there is no fallback to other ratios: with
        // 4:3 and only 16:9 sizes the result is null.
        Size best = null;
        if (sizes != null) {
            for (android.util.Size s : sizes) {
                Size size = new Size(s.getWidth(), s.getHeight());
                // A limit of 0 or less means no limit, and ties on width keep the first size seen.
                if ((maxWidth <= 0 || s.getWidth() <= maxWidth) && aspectRatio.matches(size)
                        && (best == null || s.getWidth() > best.getWidth())) {
                    best = size;
                }
            }
        }
        return best;
    }

    protected StreamConfigurationMap streams() {
        // Null when no camera was chosen, so every caller handles a missing map.
        return characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    @Override
    public boolean hasCameraError() {
        return false;
    }

    @Override
    public boolean isCameraOpened() {
        return false;
    }

    @Override
    public void stop() {
    }

    @Override
    public void takePicture() {
    }

    @Override
    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
    }

    @Override
    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        this.maximumPreviewWidth = maximumPreviewWidth;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio, boolean animate) {
        // Null or an equal ratio returns false and changes nothing; no camera is reconfigured
        // here.
        if (ratio == null || ratio.equals(aspectRatio)) {
            return false;
        }
        aspectRatio = ratio;
        return true;
    }

    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        Set<AspectRatio> ratios = new HashSet<AspectRatio>();
        StreamConfigurationMap map = streams();
        if (map != null) {
            // Ratios come from YUV_420_888 sizes, the same format getPreviewSize() searches.
            for (android.util.Size s : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                ratios.add(AspectRatio.of(s.getWidth(), s.getHeight()));
            }
        }
        return ratios;
    }

    @Override
    public boolean getAutoFocus() {
        return autoFocus;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    @Override
    public int getFacing() {
        return facing;
    }

    @Override
    public void setFacing(int facing) {
        this.facing = facing;
        // Picks the camera again, so sizes and orientation follow the new facing at once; with no
        // camera on that side they become null and 0.
        chooseCamera();
    }

    @Override
    public int getFlash() {
        return flash;
    }

    @Override
    public void setFlash(int flash) {
        this.flash = flash;
    }

    @Override
    public int getSensorOrientation() {
        Integer orientation = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // 0 when no camera was chosen or the key is absent.
        return orientation == null ? 0 : orientation;
    }

    @Override
    public Size getPictureSize() {
        StreamConfigurationMap map = streams();
        // Uses JPEG sizes for pictures, limited by maximumWidth.
        return map == null ? null : largest(map.getOutputSizes(ImageFormat.JPEG), maximumWidth);
    }

    @Override
    public Size getPreviewSize() {
        StreamConfigurationMap map = streams();
        // Uses YUV_420_888 sizes for the preview, limited by maximumPreviewWidth; like the picture
        // size, it is null without a camera or a size of the ratio.
        return map == null ? null : largest(map.getOutputSizes(ImageFormat.YUV_420_888), maximumPreviewWidth);
    }

    @Override
    public void handleZoomEvent(MotionEvent event) {
    }

    @Override
    public void onPinchEnd() {
    }

    @Override
    public void setPixelsPerOneZoomLevel(int pixels) {
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
    }

    @Override
    public void focusAtPoint(Point point) {
    }
}
