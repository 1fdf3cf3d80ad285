/*
 * Holds static camera settings shared by every view in the process; they are plain mutable fields
 * with no locking, read as they stand whenever a view is built.
 */
package com.evrozo.android.cameraview;

/**
 * Process-wide camera choices read when a CameraView is built.
 */
public class CameraConfig {
    /** Set once a CameraView has run the old camera API; later views start with it. */
    public static boolean useCamera1 = false;
    /** Below this SDK level the old camera API is used. */
    public static int camera2MinSdk = 21;
    /** Set by the scanner screen when its configuration or the SDK level asks for the old camera API. */
    public static boolean forceLegacy = false;
    public static int legacySdkLevel = 21;
}
