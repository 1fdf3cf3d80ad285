// Stand-in for OpenCV's org.opencv.android.CameraActivity: on start it hands the camera permission,
// when the app holds it, to the camera views the subclass lists.
package org.opencv.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

public class CameraActivity extends Activity {

    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        return Collections.emptyList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Never requests a missing permission, unlike OpenCV, which asks the user for it and
        // grants it on approval.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            for (CameraBridgeViewBase view : getCameraViewList()) {
                view.setCameraPermissionGranted();
            }
        }
    }
}
