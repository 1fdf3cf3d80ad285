/*
 * Thin wrappers over the AndroidX compat calls. One checks whether CAMERA is already granted, and
 * the other asks the user for a single permission.
 */
package com.evrozo.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static boolean hasCameraPermission(Activity activity) {
        // Below API 23 permissions are granted at install, so this returns true there whenever the
        // manifest declares CAMERA.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The answer comes to the activity's onRequestPermissionsResult with the request code. */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
