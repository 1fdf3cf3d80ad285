/*
 * Defines what a camera back end provides to CameraView. The owner wires listeners in through the
 * setters, and the back end later calls them with errors, focus locks, decoded pictures, JPEG
 * bytes and preview frames. The preview is fixed at construction. Display rotation comes in
 * through setDisplayOrientation and is combined with the sensor angle and the reported facing in
 * getDisplayOrientation, which gives the turn that makes frames stand upright.
 */
package com.evrozo.android.cameraview;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.Set;

/**
 * A camera back end behind CameraView. Facing and flash use CameraView's FACING_* and FLASH_* numbers.
 */
public abstract class CameraViewImpl {

    public interface OnFocusLockedListener {
        void onFocusLocked();
    }

    public interface OnTurnCameraFailListener {
        void onTurnCameraFail(Exception e);
    }

    public interface OnCameraErrorListener {
        void onCameraError(Exception e, String msg);
    }

    /** A still picture, turned by -degree to stand upright. */
    public interface OnPictureTakenListener {
        void onPictureTaken(Bitmap bitmap, int degree);
    }

    /** A preview frame in NV21. */
    public interface OnFrameBytesListener {
        void onFrameBytes(byte[] nv21, int width, int height, int degree);
    }

    /** The still picture's JPEG bytes, before they are decoded. */
    public interface OnPictureBytesAvailableListener {
        void onPictureBytesAvailable(byte[] jpeg, int degree);
    }

    /** Rotation of the display in degrees, as the DisplayOrientationListener reports it. */
    int displayOrientation;
    /**
     * Package-private, unlike the other listeners, so only classes in this package assign or call
     * it directly. It stays null until a listener is set.
     */
    OnCameraErrorListener errorListener;
    protected OnFocusLockedListener focusLockedListener;
    protected OnTurnCameraFailListener turnCameraFailListener;
    protected OnPictureTakenListener pictureTakenListener;
    protected OnFrameBytesListener frameBytesListener;
    protected OnPictureBytesAvailableListener pictureBytesAvailableListener;
    protected DisplayOrientationListener displayOrientationListener;
    /**
     * Final, so a back end draws into one preview for its whole life.
     */
    protected final PreviewImpl preview;

    protected CameraViewImpl(PreviewImpl preview) {
        this.preview = preview;
    }

    public PreviewImpl getPreview() {
        return preview;
    }

    public void setOnCameraErrorListener(OnCameraErrorListener listener) {
        errorListener = listener;
    }

    public void setOnFocusLockedListener(OnFocusLockedListener listener) {
        focusLockedListener = listener;
    }

    public void setOnTurnCameraFailListener(OnTurnCameraFailListener listener) {
        turnCameraFailListener = listener;
    }

    public void setOnPictureTakenListener(OnPictureTakenListener listener) {
        pictureTakenListener = listener;
    }

    public void setOnFrameBytesListener(OnFrameBytesListener listener) {
        frameBytesListener = listener;
    }

    public void setOnPictureBytesAvailableListener(OnPictureBytesAvailableListener listener) {
        pictureBytesAvailableListener = listener;
    }

    public void setDisplayOrientationListener(DisplayOrientationListener listener) {
        displayOrientationListener = listener;
    }

    /**
     * Only stores the rotation. getDisplayOrientation reads it again on every call, so a new value
     * takes effect the next time that method runs.
     */
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    /** True when the camera could not be opened. */
    public abstract boolean hasCameraError();

    public abstract boolean isCameraOpened();

    public abstract void stop();

    /** Takes a still picture; it arrives through the OnPictureTakenListener. */
    public abstract void takePicture();

    public abstract void setMaximumWidth(int maximumWidth);

    public abstract void setMaximumPreviewWidth(int maximumPreviewWidth);

    public abstract AspectRatio getAspectRatio();

    /** Returns true when the ratio changed. */
    public abstract boolean setAspectRatio(AspectRatio ratio, boolean animate);

    public abstract Set<AspectRatio> getSupportedAspectRatios();

    public abstract boolean getAutoFocus();

    public abstract void setAutoFocus(boolean autoFocus);

    public abstract int getFacing();

    public abstract void setFacing(int facing);

    public abstract int getFlash();

    public abstract void setFlash(int flash);

    /** Orientation of the camera sensor in degrees. */
    public abstract int getSensorOrientation();

    /**
     * Gives the bare sensor angle, without the display rotation that getDisplayOrientation mixes
     * in.
     */
    public int getDefaultOrientation() {
        return getSensorOrientation();
    }

    /** Clockwise turn, in degrees, that brings a preview frame upright on the display. */
    public int getDisplayOrientation() {
        // For the front camera the two angles add and the sum is negated. With sensor 270 and
        // display 0 the result is (360 - 270) % 360 = 90. With display 90 the sum is 360 % 360 =
        // 0, and the outer % 360 turns 360 - 0 back into 0.
        if (getFacing() == CameraView.FACING_FRONT) {
            return (360 - (getSensorOrientation() + displayOrientation) % 360) % 360;
        }
        // For the back camera the display rotation is subtracted, and adding 360 keeps the operand
        // non-negative before the modulo. Sensor 90 with display 270 gives (90 - 270 + 360) % 360
        // = 180; with display 0 it gives 90.
        return (getSensorOrientation() - displayOrientation + 360) % 360;
    }

    public abstract Size getPictureSize();

    public abstract Size getPreviewSize();

    public abstract void handleZoomEvent(MotionEvent event);

    public abstract void onPinchEnd();

    public abstract void setPixelsPerOneZoomLevel(int pixels);

    public abstract void setZoomLevel(float zoomLevel);

    public abstract void focusAtPoint(Point point);
}
