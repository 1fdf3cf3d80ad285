// Stand-in for OpenCV's org.opencv.android.JavaCameraView. The camera is a device: this stand-in
// delivers the pictures that a test or the launcher hands to deliverFrame as camera frames.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import org.opencv.core.Mat;

public class JavaCameraView extends CameraBridgeViewBase {

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One frame from the camera; false when the camera is not running (not enabled or permitted). */
    public boolean deliverFrame(Bitmap picture) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(picture, rgba);
        return deliverAndDrawFrame(rgba);
    }
}
